/*
 * Robolectric tests for screens and helpers that are set up by hand here instead of through the
 * app's navigation. The screens are the search screen, the home fragment, two menu fragments with
 * category and item lists, the popup and toast dialogs, and the loading view. The menu tests share
 * two helpers. host puts a fragment into a bare FragmentActivity and returns its category list.
 * row forces a layout pass and returns the view at a position. Other tests send JavaScript-bridge
 * messages straight to WebViewAbilityPromoter to check a permission request and a popup.
 */
package com.velvabex.merchant.page

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.velvabex.merchant.MainActivity
import com.velvabex.merchant.OrderViewFragment
import com.velvabex.merchant.OrderViewFragmentV2
import com.velvabex.merchant.R
import com.velvabex.merchant.Stub
import com.velvabex.merchant.common.CWebView
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.common.WebViewAbilityPromoter
import com.velvabex.merchant.descendants
import com.velvabex.merchant.page.home.HomeFragment
import com.velvabex.merchant.page.home.SearchActivity
import com.velvabex.merchant.page.my.MyFragment
import com.velvabex.merchant.popup.PopupMsgManager
import com.velvabex.merchant.popup.PopupType
import com.velvabex.merchant.ui.QRScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The screens and helpers that nothing in the app opens yet, each with its own resources. */
@RunWith(RobolectricTestRunner::class)
class UnopenedScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun searchLoadsTheEncodedQueryIgnoresAnEmptyOneAndCancelCloses() {
        Stub.logIn(app, 0)
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val input = search.findViewById<EditText>(R.id.search_header_search_input)
        val web = shadowOf(search.findViewById<CWebView>(R.id.web_view))
        // Pressing Enter with empty input must load nothing, so the last loaded URL stays null.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertNull(web.lastLoadedUrl)
        // The spaces and the ampersand in the query must be percent-encoded, as %20 and %26 in the
        // expected URL.
        input.setText("oat latte & cake")
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The URL names its own shopId, so the login's is not added.
        assertEquals("https://store.example/search?shopId=1&keyword=oat%20latte%20%26%20cake&userId=101&userToken=tok-ada-101", web.lastLoadedUrl)
        val cancel = search.findViewById<TextView>(R.id.search_header_search_cancel)
        assertEquals("Cancel", cancel.text.toString())
        cancel.performClick()
        assertTrue(search.isFinishing)
    }

    @Test
    fun homeShowsTheStorePageAndOpensSearchAndTheScanner() {
        Stub.awaitServer()
        // Login index 1 is a different user and shop, and the expected URL shows its own ids and
        // token.
        Stub.logIn(app, 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = HomeFragment()
        // HomeFragment is added by hand with commitNow so that its view exists right away.
        main.supportFragmentManager.beginTransaction().add(R.id.fragment_container, home, "Home").commitNow()
        val root = home.requireView()
        assertEquals("Search", root.findViewById<TextView>(R.id.home_header_search_text).text.toString())
        assertEquals("https://store.example/?userId=202&shopId=2&userToken=tok-ben-202",
            shadowOf(root.findViewById<CWebView>(R.id.web_view)).lastLoadedUrl)
        root.findViewById<View>(R.id.home_header_search).performClick()
        // nextStartedActivity removes each intent as it returns it, so the two asserts see the
        // search start and then the scanner start, in that order.
        assertEquals(SearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        root.findViewById<View>(R.id.qr_scan_image).performClick()
        assertEquals(QRScannerActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    private fun host(fragment: Fragment): RecyclerView {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Idling after commitNow lets work the fragment posted during creation run before its list
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        return fragment.requireView().findViewById(R.id.menu_category_list_view)
    }

    private fun RecyclerView.row(position: Int): View {
        // Without a measure and layout pass the RecyclerView binds no view holders and the lookup
        // returns null. Each call runs the pass again, so a row read after a click shows it
        // rebound.
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 2000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text() = findViewById<TextView>(R.id.menu_category_item_text_view).text.toString()
    /**
     * The background must be a ColorDrawable, otherwise the cast throws.
     */
    private fun View.color() = (background as ColorDrawable).color

    @Test
    fun theMenuFragmentsShowTheirRowsAndHighlightATappedCategory() {
        val first = OrderViewFragment()
        val categories = host(first)
        assertEquals(50, categories.adapter!!.itemCount)
        assertEquals("菜品 1", first.requireView().findViewById<RecyclerView>(R.id.menu_item_list_view).row(0).text())
        assertEquals("菜单分类 2", categories.row(1).text())
        // Tapping category 1 should turn its background red_200 and leave row 0 black.
        categories.row(1).performClick()
        assertEquals(app.getColor(R.color.red_200), categories.row(1).color())
        assertEquals(app.getColor(R.color.black), categories.row(0).color())

        val v2 = OrderViewFragmentV2()
        val v2Categories = host(v2)
        // The V2 fragment is checked the same way with category 3, and its item list must still
        // show its first item.
        v2Categories.row(3).performClick()
        assertEquals(app.getColor(R.color.red_200), v2Categories.row(3).color())
        val items = v2.requireView().findViewById<RecyclerView>(R.id.menu_item_list_view)
        assertEquals("菜品 1", items.row(0).text())
    }

    @Test
    fun popupsAndTheLoadingViewShowTheirContent() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var dismissed = false
        PopupMsgManager(activity).showBottomPopupMsg("Order accepted", PopupType.SUCCESS) { dismissed = true }
        // The bottom popup is a dialog shown through a fragment transaction, so the looper is
        // idled before ShadowDialog can return it.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Order accepted", sheet.findViewById<TextView>(R.id.popup_content).text.toString())
        sheet.findViewById<View>(R.id.popup_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dismissed)

        // The toast's 2 matches the two seconds the looper is advanced below, after which the
        // toast must no longer be showing.
        PopupMsgManager(activity).showToast("Copied", 2)
        val toast = ShadowDialog.getLatestDialog()
        assertEquals("Copied", toast.findViewById<TextView>(R.id.toast_text_view).text.toString())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(!toast.isShowing)

        val loading = UIHelper.newLoadingView(activity)
        loading.show("Uploading…")
        // show must add the loading view as the last child of the content frame, on top of
        // everything else.
        assertEquals(loading, activity.findViewById<FrameLayout>(android.R.id.content).let { it.getChildAt(it.childCount - 1) })
        assertEquals("Uploading…", loading.findViewById<TextView>(R.id.loading_text_view).text.toString())
        loading.hide()
        // hide makes the view INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, loading.visibility)
    }

    @Test
    fun popupsRecreatedWithTheirScreenShowTheSameMessage() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        PopupMsgManager(controller.get()).showBottomPopupMsg("Order accepted", PopupType.SUCCESS)
        PopupMsgManager(controller.get()).showCenterPopupMsg("Refund failed", PopupType.ERROR)
        shadowOf(Looper.getMainLooper()).idle()
        // After recreate, both popups are found again by their tags in the new activity's fragment
        // manager, and each still shows its own message.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val fragments = controller.get().supportFragmentManager
        assertEquals(listOf("Order accepted", "Refund failed"), listOf("bottom_popup_msg", "popup_msg").map {
            (fragments.findFragmentByTag(it) as DialogFragment).dialog!!.findViewById<TextView>(R.id.popup_content).text.toString()
        })
    }

    @Test
    fun aTabPageAsksForTheLocationAndTheSearchPageShowsAPopup() {
        Stub.logIn(app, 0)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val my = MyFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, my).commitNow()
        (shadowOf(my.webView).getJavascriptInterface("Android") as WebViewAbilityPromoter)
            .postMessage("""{"cmd":"get_gps_location","data":{}}""")
        // get_gps_location must request ACCESS_FINE_LOCATION and nothing else.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        search.webViewAbilityPromoter.postMessage("""{"cmd":"show_bottom_popup_msg","data":{"msg":"Saved","type":"success","onDismiss":"done"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        // Here the popup is looked for among the descendants of the activity's own root_view
        // rather than in the latest dialog.
        assertTrue(search.findViewById<View>(R.id.root_view).descendants().any { it is TextView && it.text == "Saved" })
    }
}
