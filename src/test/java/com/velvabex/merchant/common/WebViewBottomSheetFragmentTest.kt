/*
 * Robolectric tests for WebViewBottomSheetFragment, hosted by a WebViewActivity that each test
 * instance builds once. The sheet helper shows a fragment under the tag "sheet", runs the main
 * looper so its dialog exists, and returns that dialog's CWebView. The post helper sends a
 * cmd/data JSON message through the page's "Android" JavaScript interface and idles the looper
 * again, so the main-thread work it triggers has finished before the asserts. Each sheet gets two
 * callbacks that bump the dismissed and cancelled counters, and the asserts read both counters as
 * one pair.
 */
package com.velvabex.merchant.common

import android.content.Intent
import android.os.Looper
import com.velvabex.merchant.R
import com.velvabex.merchant.Stub
import com.velvabex.merchant.ui.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewBottomSheetFragmentTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own activity, counters
     * and fragment manager.
     */
    private val controller = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent().putExtra("url", "https://merchant.shop.example/order/list")).setup()
    private val host = controller.get()
    private var dismissed = 0
    private var cancelled = 0

    private fun sheet(url: String): CWebView {
        val sheet = WebViewBottomSheetFragment(url, { dismissed++ }, { cancelled++ })
        sheet.show(host.supportFragmentManager, "sheet")
        // show commits the fragment transaction asynchronously; without idling the looper, dialog
        // is still null and the !! throws.
        shadowOf(Looper.getMainLooper()).idle()
        return sheet.dialog!!.findViewById(R.id.webview)
    }

    private fun CWebView.post(cmd: String, data: String = "{}") {
        (shadowOf(this).getJavascriptInterface("Android") as WebViewAbilityPromoter).postMessage("""{"cmd":"$cmd","data":$data}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensAtSeventyPercentAndDismissCallsTheDismissHandler() {
        val web = sheet("https://merchant.shop.example/checkout/cart")
        assertEquals("https://merchant.shop.example/checkout/cart", shadowOf(web).lastLoadedUrl)
        // The expected height is 70% of the screen height, truncated: a screen 800 pixels high
        // gives 560.
        assertEquals((UIHelper.getScreenHeight(host) * 0.7).toInt(), web.layoutParams.height)
        web.post("dismiss")
        assertEquals(1 to 0, dismissed to cancelled)

        // The expected URL below carries the stored login's userId, shopId and userToken, so a
        // login must be stored before dismiss_checkout is sent.
        Stub.logIn(RuntimeEnvironment.getApplication(), 0)
        sheet("https://merchant.shop.example/checkout/cart").post("dismiss_checkout", """{"url":"/order/detail?id=7","title":"Paid"}""")
        // dismiss_checkout counts as a dismissal and also starts an activity with the relative url
        // resolved against the host and the login query appended.
        assertEquals(2 to 0, dismissed to cancelled)
        assertEquals("https://merchant.shop.example/order/detail?id=7&userId=101&shopId=1&userToken=tok-ada-101",
            shadowOf(host).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun aCancelCallsOnlyTheCancelHandler() {
        sheet("https://merchant.shop.example/checkout/cart")
        (host.supportFragmentManager.findFragmentByTag("sheet") as WebViewBottomSheetFragment).dialog!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0 to 1, dismissed to cancelled)
    }

    @Test
    fun aSheetRecreatedWithItsPageLoadsTheSameUrl() {
        sheet("https://merchant.shop.example/checkout/cart")
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // The sheet is looked up again by its tag in the rebuilt activity's manager, because the
        // earlier reference belongs to the destroyed activity.
        val again = controller.get().supportFragmentManager.findFragmentByTag("sheet") as WebViewBottomSheetFragment
        assertEquals("https://merchant.shop.example/checkout/cart",
            shadowOf(again.dialog!!.findViewById<CWebView>(R.id.webview)).lastLoadedUrl)
    }
}
