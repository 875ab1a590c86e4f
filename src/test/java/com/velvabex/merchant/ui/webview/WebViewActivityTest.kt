/*
 * Robolectric tests open WebViewActivity with url, title and fullScreen extras and check the
 * loaded URL, the toolbar title and visibility, and that home finishes the page. They also check
 * the reload driven by refresh_page_ids in the shared preferences and the script sent to the page
 * when the window gains focus.
 */
package com.velvabex.merchant.ui.webview

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.velvabex.merchant.R
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://merchant.shop.example/order/detail?id=5"

    private fun open(fullScreen: Boolean = false) = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent().putExtra("url", url).putExtra("title", "Order Detail").putExtra("fullScreen", fullScreen)).setup()

    @Test
    fun opensTheUrlUnderItsTitleAndBackClosesIt() {
        val page = open().get()
        assertEquals(url, shadowOf(page.webview).lastLoadedUrl)
        assertEquals("Order Detail", page.supportActionBar!!.title)
        assertEquals(View.VISIBLE, page.findViewById<Toolbar>(R.id.toolbar).visibility)
        shadowOf(page).clickMenuItem(android.R.id.home)
        assertTrue(page.isFinishing)

        // With fullScreen true, the toolbar is hidden.
        assertEquals(View.GONE, open(fullScreen = true).get().findViewById<Toolbar>(R.id.toolbar).visibility)
    }

    @Test
    fun aPageMarkedForRefreshReloadsOnResumeAndIsUnmarked() {
        val prefs = app.getSharedPreferences("velvabex", Context.MODE_PRIVATE)
        // refresh_page_ids is a JSON array of paths; "/order/detail" matches the path of the URL
        // opened, so this page must reload once.
        prefs.edit().putString("refresh_page_ids", """["/other","/order/detail"]""").commit()
        val page = open().get()
        assertEquals(1, shadowOf(page.webview).reloadInvocations)
        // Only the matched entry is removed, leaving "/other" for its own page.
        assertEquals(listOf("/other"), JSONArray(prefs.getString("refresh_page_ids", "")).let { a -> List(a.length()) { a.getString(it) } })
    }

    @Test
    fun gainingFocusTellsThePage() {
        val controller = open()
        // Gaining window focus must evaluate the appear event with the argument 0.
        controller.windowFocusChanged(true)
        assertEquals("app_event_on_webview_appear(0);", shadowOf(controller.get().webview).lastEvaluatedJavascript)
    }
}
