/*
 * Robolectric tests for the tab pages of MainActivity, one per bottom-navigation index: order 0,
 * card 1, reservation 2, inquiry 3 and in-store payment 4. Each test switches tabs through show,
 * which waits until the tagged fragment is visible. It then drives the fragment's TabLayout, its
 * swipe-refresh listener and setBadge. The shadowed WebView records the last loaded URL and the
 * number of reloads, so the asserts check which page each tab opens and whether a new count
 * reloads it. Every expected URL ends with the query that the stored login at index 0 produces.
 */
package com.velvabex.merchant.page

import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.velvabex.merchant.MainActivity
import com.velvabex.merchant.R
import com.velvabex.merchant.Stub
import com.velvabex.merchant.badge
import com.velvabex.merchant.page.card.CardFragment
import com.velvabex.merchant.page.inquiry.InquiryFragment
import com.velvabex.merchant.page.instorepayment.InstorePaymentFragment
import com.velvabex.merchant.page.order.OrderFragment
import com.velvabex.merchant.page.reservation.ReservationFragment
import com.velvabex.merchant.ui.webview.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The tab pages, as MainActivity shows them for a shop with every mode. */
@RunWith(RobolectricTestRunner::class)
class TabPagesTest {
    private lateinit var main: MainActivity
    /**
     * The login query that every expected page URL ends with.
     */
    private val login = "userId=101&shopId=1&userToken=tok-ada-101"

    @Before
    fun start() {
        Stub.awaitServer()
        // The media player shadow is given info for any source: a 1000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        Stub.logIn(RuntimeEnvironment.getApplication(), 0)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tests start only after tab 0 of the bottom navigation has a badge, so whatever sets the
        // badges has already run.
        Stub.waitFor { main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).getBadge(0) != null }
    }

    /**
     * reified lets the result be cast to the caller's fragment type; without waiting for
     * visibility the fragment could still be missing or hidden.
     */
    private inline fun <reified F : WebViewFragment> show(tab: Int, tag: String): F {
        main.changeBottomNavigationItem(tab)
        Stub.waitFor { main.supportFragmentManager.findFragmentByTag(tag)?.isVisible == true }
        return main.supportFragmentManager.findFragmentByTag(tag) as F
    }

    private fun WebViewFragment.tabs() = requireView().findViewById<TabLayout>(R.id.tab_layout)
    private fun WebViewFragment.loaded() = shadowOf(webView).lastLoadedUrl
    private fun WebViewFragment.reloads() = shadowOf(webView).reloadInvocations
    private fun WebViewFragment.badge(tab: Int) = tabs().badge(tab)

    /**
     * SwipeRefreshLayout offers no public way to fire its listener, so the private mListener field
     * is read by reflection and onRefresh is called directly, skipping the gesture.
     */
    private fun WebViewFragment.pullToRefresh() {
        val srl = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(srl)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun orderTabsOpenTheirPagesRefreshAndFollowTheCounts() {
        val order = show<OrderFragment>(0, "Order")
        // The order tabs are added asynchronously, so the test waits for all five before selecting
        // one.
        Stub.waitFor { order.tabs().tabCount == 5 }
        order.tabs().getTabAt(1)!!.select()
        assertEquals("https://merchant.shop.example/order?status=confirmed&$login", order.loaded())
        order.pullToRefresh()
        assertEquals(1, order.reloads())

        order.setBadge(3, 1, 0)   // the confirmed count of the selected tab is unchanged
        assertEquals(1, order.reloads())
        assertEquals("3", order.badge(0).text.toString())
        assertEquals(View.GONE, order.badge(4).visibility)
        // The second count rises from 1 to 2 while tab 1 is selected, so the page reloads once and
        // tab 1 shows 2.
        order.setBadge(3, 2, 0)
        assertEquals(2, order.reloads())
        assertEquals("2", order.badge(1).text.toString())
    }

    @Test
    fun reservationTabsOpenTheirPagesAndReloadOnANewUnreadCount() {
        val reservation = show<ReservationFragment>(2, "Reservation")
        Stub.waitFor { reservation.tabs().tabCount == 3 }
        reservation.tabs().getTabAt(2)!!.select()
        assertEquals("https://merchant.shop.example/reservation?status=all&$login", reservation.loaded())
        // Tab 0 is selected again, so the reloads counted from here come only from setBadge.
        reservation.tabs().getTabAt(0)!!.select()
        val before = reservation.reloads()
        reservation.setBadge(5)
        assertEquals(before + 1, reservation.reloads())
        assertEquals("5", reservation.badge(0).text.toString())
        // Repeating the same count of 5 must not reload, so the counter stays at before + 1.
        reservation.setBadge(5)
        assertEquals(before + 1, reservation.reloads())
    }

    @Test
    fun cardTabsOpenTheirThreePages() {
        val card = show<CardFragment>(1, "Card")
        assertEquals(listOf("Redeem", "Redeemed", "All"), (0 until 3).map {
            card.tabs().getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tabText).text.toString() })
        // TabLayout selects its first tab by itself, so visiting 2, 1, 0 in that order makes every
        // select a real change that loads a page.
        val pages = (2 downTo 0).map { card.tabs().getTabAt(it)!!.select(); card.loaded() }
        assertEquals(listOf("https://store.example/card/all-cards?$login", "https://store.example/card/redeemed-card?$login",
            "https://store.example/card?$login"), pages)
    }

    @Test
    fun inquiryAndInStorePaymentPagesRefreshAndReloadOnANewCount() {
        val inquiry = show<InquiryFragment>(3, "Inquiry")
        assertEquals("https://merchant.shop.example/inquiry?$login", inquiry.loaded())
        // Traced here, a count of 1 causes no reload and the change to 2 causes one.
        inquiry.setBadge(1)
        assertEquals(0, inquiry.reloads())
        inquiry.setBadge(2)
        assertEquals(1, inquiry.reloads())

        val payment = show<InstorePaymentFragment>(4, "InstorePayment")
        // Moving to another page first shows that pull-to-refresh loads the tab's base URL again
        // instead of reloading the current page.
        payment.webView.loadUrl("https://merchant.shop.example/instore-payment/receipt")
        payment.pullToRefresh()
        assertEquals("https://merchant.shop.example/instore-payment?$login", payment.loaded())
        payment.setBadge(4)
        assertEquals(1, payment.reloads())
    }
}
