/*
 * Robolectric tests of how MainActivity reacts to a scanned code, an update answer, a denied
 * notification permission and notification data in its intent. Each test logs in a stub user with
 * Stub.logIn, builds the activity through setup, and checks the intents it started by draining the
 * shadow's started-activity queue. Expected URLs end with that user's login parameters, e.g.
 * userId=202&shopId=2&userToken=tok-ben-202 for user 1.
 */
package com.velvabex.merchant

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.velvabex.merchant.page.update.UpdateActivity
import com.velvabex.merchant.ui.QRScannerActivity
import com.velvabex.merchant.ui.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The main screen's scanner, update check, notification permission and notification data. */
@RunWith(RobolectricTestRunner::class)
class MainActivityEventsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Waits for the stub server before any activity posts to it.
        Stub.awaitServer()
        // Every media source is reported as 1000 ms long with no preparation delay, so the shadow
        // player can prepare whatever sound MainActivity loads.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * beforeCreate gets the activity object before setup runs onCreate, so a test can replace
     * fields first; user 1 is the default.
     */
    private fun start(user: Int = 1, intent: Intent = Intent(), beforeCreate: (MainActivity) -> Unit = {}): MainActivity {
        Stub.logIn(app, user)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        beforeCreate(controller.get())
        return controller.setup().get()
    }

    @Test
    fun aScannedCodeOpensItsPage() {
        val main = start()
        // started drains the queue, so each scan sees only the activities started by its own
        // result.
        fun scan(code: String): Intent? {
            main.findViewById<View>(R.id.head_scan_qr_code).performClick()
            val scanner = shadowOf(main).nextStartedActivityForResult
            assertEquals(QRScannerActivity::class.java.name, scanner.intent.component?.className)
            shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("result_qr_code", code))
            return started(main).firstOrNull { it.component?.className == WebViewActivity::class.java.name }
        }
        // A code of the form card:id:code opens the membership card page with both values as
        // parameters.
        scan("card:12:AB")!!.let {
            assertEquals("https://merchant.shop.example/membership-card/detail?cardId=12&cardCode=AB&userId=202&shopId=2&userToken=tok-ben-202", it.getStringExtra("url"))
            assertEquals("Membership Card Detail", it.getStringExtra("title"))
        }
        // A URL on the merchant host gets the login parameters.
        assertEquals("https://merchant.shop.example/r/9?userId=202&shopId=2&userToken=tok-ben-202",
            scan("https://merchant.shop.example/r/9")!!.getStringExtra("url"))
        // A URL on another host is opened unchanged.
        assertEquals("https://other.example/r/9", scan("https://other.example/r/9")!!.getStringExtra("url"))
        // A card code without its second part opens no page.
        assertNull(scan("card:12"))
    }

    /** Play's part: it answers that it has no update, so the app asks its own server. */
    private fun startWithInstalledVersion(version: String): MainActivity {
        // Set before start, so the version posted to the update server is the one given.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = version
        // The lazy delegate's backing field is replaced by reflection before onCreate, so
        // MainActivity uses a FakeAppUpdateManager that reports no update.
        return start { main ->
            MainActivity::class.java.getDeclaredField("appUpdateManager\$delegate").apply { isAccessible = true }
                .set(main, lazyOf(FakeAppUpdateManager(main).apply { setUpdateNotAvailable() }))
        }
    }

    /** Every activity started so far, taking them off Robolectric's list. */
    private fun started(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    private fun updateOpened(main: MainActivity): Intent? {
        var next: Intent? = null
        // Any exception from the wait is swallowed, so null means that no UpdateActivity was
        // started during the wait.
        runCatching { Stub.waitFor(3000) { next = started(main).firstOrNull { it.component?.className == UpdateActivity::class.java.name }; next != null } }
        return next
    }

    @Test
    fun theServersCandidateOpensTheUpdateScreenAndAForcedOneClosesMain() {
        // Installed 1.0.0 against the server's 1.1.0 gives an optional update.
        val main = startWithInstalledVersion("1.0.0")
        updateOpened(main)!!.let {
            assertEquals("1.1.0", it.getStringExtra("newVersion"))
            assertEquals("https://merchant.shop.example/download/velvabex-merchant-1.1.0.apk", it.getStringExtra("apkUrl"))
            // The extra is present as false, not missing.
            assertEquals(false, it.getSerializableExtra("needForceUpdate"))
        }
        assertFalse(main.isFinishing)

        // Installed 0.8.0 gives a forced update, which clears the stack and finishes main.
        val forced = startWithInstalledVersion("0.8.0")
        assertTrue(updateOpened(forced)!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(forced.isFinishing)

        // An installed version equal to 1.1.0 opens nothing.
        assertNull(updateOpened(startWithInstalledVersion("1.1.0")))
        // Without Play's answer (no Play Store here) the server is not asked.
        assertNull(updateOpened(start()))
    }

    @Test
    fun aDeniedNotificationPermissionOffersTheAppSettings() {
        val main = start()
        // Starting main asks for POST_NOTIFICATIONS on its own.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // The denial is delivered by calling the callback directly, as the system would after its
        // prompt.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val root = main.findViewById<ViewGroup>(R.id.root_view)
        // The explanation is shown inside root_view and is found by the opening words of its text.
        assertTrue(root.descendants().filterIsInstance<TextView>().any { it.text.startsWith("We cannot get your notification") })
        root.descendants().filterIsInstance<Button>().single { it.text == "OK" }.performClick()
        // OK opens this app's details page in the system settings.
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.velvabex.merchant", settings.dataString)
    }

    @Test
    fun notificationDataRunsItsCommandsOneOrABatch() {
        // A single command object runs alone: web_view_page opens its URL with user 1's login
        // parameters added.
        val one = start(intent = Intent().putExtra("notificationData",
            """{"cmd":"web_view_page","data":{"url":"https://sapp.vendor.example/news","title":"News"}}"""))
        started(one).single { it.component?.className == WebViewActivity::class.java.name }.let {
            assertEquals("https://sapp.vendor.example/news?userId=202&shopId=2&userToken=tok-ben-202", it.getStringExtra("url"))
        }

        // User 0, an array of three commands and tabIndex 2.
        val batch = start(0, Intent().putExtra("tabIndex", 2).putExtra("notificationData",
            """[{"cmd":"order_detail_page","data":{"orderId":"5001"}},{"cmd":"order_page","data":{}},{"cmd":"my_page","data":{}}]"""))
        val started = started(batch)
        // The first WebViewActivity started is the order detail page, with orderId and user 0's
        // parameters.
        assertEquals("https://sapp.vendor.example/order/detail?orderId=5001&userId=101&shopId=1&userToken=tok-ada-101",
            started.first { it.component?.className == WebViewActivity::class.java.name }.getStringExtra("url"))
        // This instance's bottom navigation keeps selected item 0.
        assertEquals(0, batch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId)
        // A MainActivity is started that carries tabIndex 2.
        assertEquals(2, started.first { it.component?.className == MainActivity::class.java.name }.getIntExtra("tabIndex", -1))
    }
}
