/*
 * Sends each bridge command to WebViewActivity's webViewAbilityPromoter as JSON {"cmd","data"} and
 * checks the effects. These are the activities it starts, the scripts it runs back in the page,
 * stored data, dialogs and system services. Each test stores user 0's login and opens a page on
 * the merchant domain, so URLs gain that user's parameters. Results that come back asynchronously
 * are fed in through Robolectric shadows: activity results, permission answers, simulated
 * locations. The callback script the page receives is then read back.
 */
package com.velvabex.merchant.common

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.velvabex.merchant.MainActivity
import com.velvabex.merchant.R
import com.velvabex.merchant.Stub
import com.velvabex.merchant.descendants
import com.velvabex.merchant.ui.QRScannerActivity
import com.velvabex.merchant.ui.gallery.GalleryActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Each bridge command, posted to Android.postMessage as a page's script does. */
@RunWith(RobolectricTestRunner::class)
class WebViewAbilityPromoterTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var page: WebViewActivity
    private lateinit var pageController: ActivityController<WebViewActivity>

    @Before
    fun openPage() {
        Stub.logIn(app, 0)
        pageController = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent().putExtra("url", "https://merchant.shop.example/order/list").putExtra("title", "Orders")).setup()
        page = pageController.get()
    }

    /**
     * data is spliced in as raw JSON, so callers pass a JSON literal.
     */
    private fun post(cmd: String, data: String = "{}") =
        page.webViewAbilityPromoter.postMessage("""{"cmd":"$cmd","data":$data}""")

    /**
     * Only the most recent script is kept, so each check must come right after the command that
     * caused it.
     */
    private fun lastJs() = shadowOf(page.webview).lastEvaluatedJavascript

    /**
     * Removes and returns the next started intent, or null when none is left.
     */
    private fun next() = shadowOf(page).nextStartedActivity

    @Test
    fun navigationOpensPagesOnTheCurrentDomainWithTheLogin() {
        // A path starting with "/" resolves against the page's domain, and the login parameters
        // follow the page's own query.
        post("present", """{"url":"/order/detail?id=5","title":"Detail","fullScreen":true}""")
        next().let {
            assertEquals(WebViewActivity::class.java.name, it.component?.className)
            assertEquals("https://merchant.shop.example/order/detail?id=5&userId=101&shopId=1&userToken=tok-ada-101", it.getStringExtra("url"))
            assertEquals("Detail", it.getStringExtra("title"))
            assertTrue(it.getBooleanExtra("fullScreen", false))
        }
        // A full URL on another host keeps its host and still gets the login parameters. push and
        // present leave the current page open.
        post("push", """{"url":"https://store.example/card?x=1","title":"Card"}""")
        assertEquals("https://store.example/card?x=1&userId=101&shopId=1&userToken=tok-ada-101", next().getStringExtra("url"))
        assertFalse(page.isFinishing)

        // order_page finishes this page and opens the main screen on tab 0.
        post("order_page")
        assertTrue(page.isFinishing)
        next().let {
            assertEquals(MainActivity::class.java.name, it.component?.className)
            assertEquals(0, it.getIntExtra("tabIndex", -1))
        }
    }

    @Test
    fun popClosesThePage() {
        post("pop")
        assertTrue(page.isFinishing)
    }

    @Test
    fun refreshCommandsReloadNowOrMarkThePage() {
        post("need_refresh_now")
        // need_refresh_now reloads the WebView right away.
        assertEquals(1, shadowOf(page.webview).reloadInvocations)
        post("page_need_refresh", """{"pageId":"/order/list"}""")
        // The second post of the same pageId adds nothing; the stored list holds it once.
        // JSONArray escapes "/" as "\/".
        post("page_need_refresh", """{"pageId":"/order/list"}""")
        assertEquals("[\"\\/order\\/list\"]", app.getSharedPreferences("velvabex", Context.MODE_PRIVATE).getString("refresh_page_ids", ""))
        post("set_webview_title", """{"title":"Refunds"}""")
        assertEquals("Refunds", page.supportActionBar!!.title)
    }

    @Test
    fun popupsShowTheirMessageAndCallThePageBack() {
        val root = page.findViewById<ConstraintLayout>(R.id.root_view)
        post("show_bottom_popup_msg", """{"msg":"Saved","type":"success","onDismiss":"afterSaved"}""")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(texts(root).contains("Saved"))
        // Dismissing the bottom popup runs the onDismiss name as "afterSaved();".
        buttons(root).single { it.text == "OK" }.performClick()
        assertEquals("afterSaved();", lastJs())

        post("show_confirm_message_box", """{"msg":"Cancel the order?","okButtonTitle":"Yes","cancelButtonTitle":"No","onOk":"doCancel"}""")
        buttons(root).single { it.text == "Yes" }.performClick()
        assertEquals("doCancel();", lastJs())

        // Over a raised button, the confirm popup's overlay is on top, and a second quick tap on
        // its confirm button does not repeat the action.
        val raised = Button(page).apply { elevation = 8f }
        root.addView(raised)
        var confirmed = 0
        UIHelper.showConfirmPopup(page, "Refund the order?", "Refund", "Keep") { confirmed++ }
        assertTrue(root.getChildAt(root.childCount - 1).z > raised.z)
        val refund = buttons(root).single { it.text == "Refund" }
        val looper = shadowOf(android.os.Looper.getMainLooper())
        fun tap() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { refund.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
        tap()
        // The first tap's click is handled before the second tap arrives, so confirmed stays at 1
        // only if the second tap is ignored.
        looper.runOneTask()
        tap()
        looper.idle()
        assertEquals(1, confirmed)

        post("show_center_popup_msg", """{"msg":"Refund failed","type":"error"}""")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The center popup is a DialogFragment tagged "popup_msg", and its text is read from the
        // dialog's own view.
        val dialog = page.supportFragmentManager.findFragmentByTag("popup_msg") as DialogFragment
        assertEquals("Refund failed", dialog.dialog!!.findViewById<TextView>(R.id.popup_content).text.toString())
    }

    @Test
    fun hideKeyboardHidesTheSoftInput() {
        val imm = page.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Shows the keyboard first, so the hide command has something to hide.
        imm.showSoftInput(page.webview, 0)
        post("hide_keyboard")
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun aScannedCodeReachesThePageEscaped() {
        post("scan_qr_code", """{"title":"Scan the card"}""")
        val scan = shadowOf(page).nextStartedActivityForResult
        assertEquals(QRScannerActivity::class.java.name, scan.intent.component?.className)
        assertEquals("Scan the card", scan.intent.getStringExtra("title"))
        // The scanned text holds a backtick, a dollar sign and a backslash.
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("result_qr_code", "a`b\$c\\d"))
        // Each of those characters gets a backslash before it, so the value stays literal inside
        // the JavaScript template string.
        assertEquals("from_app_on_scan_qr_code_success(`a\\`b\\\$c\\\\d`);", lastJs())
    }

    @Test
    fun gpsLocationIsAskedForAndReported() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        post("get_gps_location")
        // Start is reported with 0 and an empty value before any fix arrives.
        assertEquals("app_event_on_get_gps_location_start(0, ``);", lastJs())
        // A simulated GPS fix is sent to the page as strings: latitude 37.5, longitude -122.25.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5; longitude = -122.25 })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("app_event_on_get_gps_location(`37.5`,`-122.25`);", lastJs())
        // A location not reported before the page closes stops being asked for.
        post("get_gps_location")
        pageController.pause().stop().destroy()
        // After destroy, no listener is left registered on the GPS provider.
        assertEquals(emptyList<Any>(), shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
    }

    @Test
    fun deviceActionsOpenTheirApps() {
        post("open_map", """{"address":"12 Market St","lat":"37.7","lng":"-122.4"}""")
        // Only the address is used, URL-encoded into a geo query; lat and lng are not used.
        next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("geo:0,0?q=12%20Market%20St", it.data.toString()) }
        post("write_sms", """{"phone":"5550101","msg":"Ready"}""")
        next().let { assertEquals("smsto:5550101", it.data.toString()); assertEquals("Ready", it.getStringExtra("sms_body")) }
        post("write_email", """{"email":"a@b.example","subject":"Hi"}""")
        // The email address is passed as a one-element EXTRA_EMAIL array.
        next().let { assertEquals("a@b.example", it.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()); assertEquals("Hi", it.getStringExtra(Intent.EXTRA_SUBJECT)) }
        post("dial_phone", """{"phone":"5550101"}""")
        next().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5550101", it.data.toString()) }
        // Google Maps is opened only where an app takes its intent.
        post("open_google_map", """{"latitude":1.5,"longitude":2.5}""")
        assertNull(next())
        post("copy_to_clipboard", """{"text":"ORDER-5001"}""")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is the first item of the primary clip.
        assertEquals("ORDER-5001", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aChosenPhotoReachesThePageAsBase64AndADeniedCameraAsFailure() {
        // Granting read access to images skips the permission prompt, so the picker opens at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val photo = Uri.parse("content://media/external/images/1")
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream("JPEG".toByteArray()))
        post("choose_one_photo")
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        // The four bytes "JPEG" reach the page Base64-encoded, with a trailing line break, and
        // status 0.
        assertEquals("app_event_on_choose_photo(0, `SlBFRw==\n`);", lastJs())

        post("take_one_photo")
        val request = shadowOf(page).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // Denying the camera permission reports status -1 with an empty value.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("app_event_on_take_photo(-1, ``);", lastJs())
        // A camera app that answers OK without a picture is a failure too.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        post("take_one_photo")
        // A null result intent still counts as a failure even with RESULT_OK.
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("app_event_on_take_photo(-1, ``);", lastJs())
    }

    @Test
    fun dataIsSavedAndReadBackAndTheLanguageChanges() {
        post("save_data", """{"key":"alert_order","value":"0"}""")
        post("get_data", """{"key":"alert_order","callbackFunc":"gotData"}""")
        // get_data reads back what save_data stored under the same key and passes it to the named
        // callback.
        assertEquals("gotData(`0`);", lastJs())
        post("save_data", """{"key":"note","value":"Joe`s \\ order"}""")
        post("get_data", """{"key":"note","callbackFunc":"gotData"}""")
        // Backticks and backslashes in stored values are escaped the same way as scanned codes.
        assertEquals("gotData(`Joe\\`s \\\\ order`);", lastJs())
        AuthHelper.saveNotificationToken(app, "fcm-token-1")
        post("get_notification_token", """{"callbackFunc":"gotToken"}""")
        assertEquals("gotToken(`fcm-token-1`);", lastJs())

        post("change_language", """{"language":"zh"}""")
        assertEquals("zh", AuthHelper.getLanguage(app))
        // Changing the language switches LangUtil's strings at once and reopens the main screen.
        assertEquals("订单", LangUtil.t("tab_order"))
        assertEquals(MainActivity::class.java.name, next().component?.className)
        // Resets the stored language so later tests start in English.
        AuthHelper.saveLanguage(app, "en")
    }

    @Test
    fun payAnswersUnpaidUnlessTheSheetCompletes() {
        val pay = """{"title":"Corner Cafe","paymentIntentId":"pi_1","paymentIntentClientSecret":"pi_1_secret",
            "ephemeralKey":"ek_1","customer":"cus_1","publishableKey":"pk_test_1","orderId":5004}"""
        post("pay", pay)
        // Without a set answer the sheet does not complete, and the page is told the payment was
        // canceled.
        assertEquals("from_app_on_pay_canceled();", lastJs())
        // Makes the next payment sheet return Completed, so the second pay reports completion.
        PaymentSheet.answerNextWith(PaymentSheetResult.Completed)
        post("pay", pay)
        assertEquals("from_app_on_pay_completed();", lastJs())
    }

    @Test
    fun theGalleryShowsTheAttachments() {
        // An attachment may be an object with a url or a plain URL string; both become images.
        post("show_image_gallery", """{"attachments":[{"url":"https://merchant.shop.example/a.jpg"},"https://merchant.shop.example/b.jpg"]}""")
        val intent = next()
        assertEquals(GalleryActivity::class.java.name, intent.component?.className)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
        val list = (gallery.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        assertEquals(listOf("https://merchant.shop.example/a.jpg", "https://merchant.shop.example/b.jpg"),
            (0 until list.childCount).map { (list.getChildAt(it) as ImageView).contentDescription.toString() })
    }

    @Test
    fun aCommandWithAMissingFieldIsIgnoredAndAnUnknownOneIsLogged() {
        // present without a url starts nothing and leaves the page open.
        post("present", """{"title":"no url"}""")
        assertNull(next())
        assertFalse(page.isFinishing)

        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        try {
            // An unknown command starts nothing and is only printed, which is why output is
            // captured here.
            post("fly_to_moon")
        } finally {
            System.setOut(saved)
        }
        assertTrue(out.toString().contains("unknown cmd: fly_to_moon"))
    }

    /**
     * Gathers the text of every TextView under view, searching depth-first.
     */
    private fun texts(view: android.view.View) = view.descendants().filterIsInstance<TextView>().map { it.text.toString() }

    private fun buttons(view: android.view.View) = view.descendants().filterIsInstance<Button>()
}
