/*
 * Hosts the order pages in the shared web view screen, with a tab strip built from the list that
 * OrderBusinessService passes to a callback. Selecting a tab loads that tab's URL. setBadge stores
 * counts for tabs 0, 1 and 4, and it reloads the page when the selected tab's count changes.
 * updateBadge then draws the counts onto the tab views. Pull-to-refresh reloads the current page,
 * while each resume loads the start URL again.
 */
package com.velvabex.merchant.page.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.velvabex.merchant.R
import com.velvabex.merchant.business.OrderBusinessService
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.dto.CustomTab
import com.velvabex.merchant.ui.webview.WebViewFragment

class OrderFragment : WebViewFragment() {
    private lateinit var tabLayout: TabLayout
    /**
     * Holds the tabs last delivered by getTabs and stays empty until that callback runs.
     */
    private var tabs: List<CustomTab> = emptyList()

    /**
     * These are the last counts given to setBadge. They are kept to detect changes and to redraw
     * badges once the tab views exist.
     */
    private var paidOrderCount = 0
    private var confirmedOrderCount = 0
    private var unreadRefundCount = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        xmlResourceId = R.layout.page_order
        url = AuthHelper.getAuthUrl(requireActivity(), "https://shop.example/order")

        val view = super.onCreateView(inflater, container, savedInstanceState)

        tabLayout = view!!.findViewById(R.id.tab_layout)

        // Tabs are only created inside this callback, so the strip stays empty until getTabs
        // delivers the list.
        OrderBusinessService.getTabs(requireContext()) { tabs ->
            this.tabs = tabs

            tabs.map { it.name }.forEach {
                val tab = tabLayout.newTab()

                // Inflate the custom view without a parent
                val custom = LayoutInflater.from(requireContext()).inflate(R.layout.custom_tab, null)
                val title = custom.findViewById<TextView>(R.id.tabText)
                title.text = it

                tab.customView = custom
                tabLayout.addTab(tab)
            }

            // The listener is added after the tabs, so the automatic selection of the first added
            // tab does not trigger a load; the first page comes from url on resume.
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab falls back to position 0. Positions index the list directly
                    // because tabs were added in list order.
                    val position = tab?.position ?: 0
                    loadUrl(AuthHelper.getAuthUrl(requireActivity(), AuthHelper.getAuthUrl(requireActivity(),tabs[position].url)))
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
        }

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Refresh reloads whatever page the web view currently shows, not the start URL.
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
        }

        webView.setSwipeRefreshLayout(swipeRefreshLayout)


        return view
    }

    fun setBadge(paidOrderCount: Int, confirmedOrderCount: Int, unreadRefundCount: Int) {
        // while visible, reload the web view if the count of the selected tab has changed

        if (isVisible) {
            // Tabs 0, 1 and 4 pair with the paid, confirmed and unread-refund counts, as in
            // updateBadge. Example: on tab 1 with confirmedOrderCount 3, passing 4 reloads the
            // page, while a change only to paidOrderCount does not.
            val tabPosition = tabLayout.selectedTabPosition
            if (tabPosition == 0 && this.paidOrderCount != paidOrderCount) {
                webView.reload()
            }
            if (tabPosition == 1 && this.confirmedOrderCount != confirmedOrderCount) {
                webView.reload()
            }
            if (tabPosition == 4 && this.unreadRefundCount != unreadRefundCount) {
                webView.reload()
            }
        }

        // Counts are stored even while hidden, so the next updateBadge on resume or show displays
        // them.
        this.paidOrderCount = paidOrderCount
        this.confirmedOrderCount = confirmedOrderCount
        this.unreadRefundCount = unreadRefundCount

        updateBadge()
    }

    override fun onResume() {
        super.onResume()

        UIHelper.showStatusBar(requireActivity())

        // Redraws badges from the stored counts, since setBadge may have run while the fragment
        // was not visible.
        updateBadge()

        webView.loadUrl(url!!)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            UIHelper.showStatusBar(requireActivity())
            updateBadge()
        }
        else {
            println("destroy webview")
        }
    }

    private fun updateBadge() {
        println("updateBadge")

        // setBadge can run before onCreateView has assigned tabLayout. This check avoids the
        // lateinit exception, and the stored counts are drawn later.
        if (::tabLayout.isInitialized) {
            // getTabAt gives null for tabs not yet added, so those badges are skipped. A count of
            // 0 hides the badge, while 2 shows "2".
            tabLayout.getTabAt(0)?.customView?.findViewById<TextView?>(R.id.badge)?.let {
                it.text = paidOrderCount.toString()
                it.visibility =  if (paidOrderCount > 0) View.VISIBLE else View.GONE
            }
            tabLayout.getTabAt(1)?.customView?.findViewById<TextView?>(R.id.badge)?.let {
                it.text = confirmedOrderCount.toString()
                it.visibility =  if (confirmedOrderCount > 0) View.VISIBLE else View.GONE
            }
            tabLayout.getTabAt(4)?.customView?.findViewById<TextView?>(R.id.badge)?.let {
                it.text = unreadRefundCount.toString()
                it.visibility =  if (unreadRefundCount > 0) View.VISIBLE else View.GONE
            }
        }
    }
}
