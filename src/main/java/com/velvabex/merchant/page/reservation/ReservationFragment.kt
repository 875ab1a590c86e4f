/*
 * Shows the reservation web page in the base WebViewFragment, with a row of tabs built from the
 * list that ReservationBusinessService returns through a callback. Choosing a tab loads that tab's
 * URL after AuthHelper.getAuthUrl. The first tab carries a badge for the unread reservation count.
 * setBadge stores that count, and onResume and onHiddenChanged redraw it. tabLayout is lateinit
 * and set in onCreateView, so setBadge and updateBadge must not run before the view is created.
 */
package com.velvabex.merchant.page.reservation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.velvabex.merchant.R
import com.velvabex.merchant.business.ReservationBusinessService
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.dto.CustomTab
import com.velvabex.merchant.ui.webview.WebViewFragment

class ReservationFragment : WebViewFragment() {
    private lateinit var tabLayout: TabLayout
    /**
     * Last count given to setBadge, compared on the next call to decide whether to reload, and
     * drawn on the first tab's badge.
     */
    private var unreadReservationCount = 0
    /**
     * Tabs are added in list order, so a tab's position indexes this list.
     */
    private var customTabs: List<CustomTab> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both are assigned before the base onCreateView runs so they are already in place during
        // that call.
        xmlResourceId = R.layout.page_order
        url = AuthHelper.getAuthUrl(
            requireActivity(),
            "https://merchant-sapp.example/reservation"
        )

        val view = super.onCreateView(inflater, container, savedInstanceState)

        tabLayout = view!!.findViewById(R.id.tab_layout)

        val swipeRefreshLayout: SwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
        }
        webView.setSwipeRefreshLayout(swipeRefreshLayout)

        // Tabs only appear once this callback runs, so a badge update before then finds no first
        // tab and returns early.
        ReservationBusinessService.getTabs(requireActivity()) { customTabs ->
            this.customTabs = customTabs

            for (t in customTabs.map { t -> t.name }) {
                val tab = tabLayout.newTab()
                val customTabView =
                    LayoutInflater.from(requireContext())
                        .inflate(R.layout.custom_tab, null)
                val text = customTabView.findViewById<TextView>(R.id.tabText)

                text.text = t
                tab.customView = customTabView
                tabLayout.addTab(tab)
            }

            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab falls back to position 0.
                    val position = tab?.position ?: 0
                    val authUrl = AuthHelper.getAuthUrl(
                        requireActivity(),
                        AuthHelper.getAuthUrl(requireActivity(), customTabs[position].url)
                    )
                    loadUrl(authUrl)
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }
            })
        }

        return view
    }

    fun setBadge(unreadReservationCount: Int) {
        if (isVisible) {
            // Reloads only when the fragment is visible, the first tab is selected and the count
            // changed: 2 then 3 reloads, 3 then 3 does not.
            if (tabLayout.selectedTabPosition == 0 && this.unreadReservationCount != unreadReservationCount) {
                webView.reload()
            }
        }

        // Stored even while hidden, so onResume or onHiddenChanged can show it later.
        this.unreadReservationCount = unreadReservationCount

        if (isVisible) {
            updateBadge()
        }
    }

    override fun onResume() {
        super.onResume()

        UIHelper.showStatusBar(requireActivity())
        updateBadge()

        // Each resume loads the start URL again.
        webView.loadUrl(url!!)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            UIHelper.showStatusBar(requireActivity())
            updateBadge()
            return
        }

        System.out.println("destroy webview")
    }

    private fun updateBadge() {
        System.out.println("updateBadge to ${unreadReservationCount}")

        val tab = tabLayout.getTabAt(0)
        val customView = tab?.customView
        val badge = customView?.findViewById<TextView>(R.id.badge)

        // The badge is null while no tabs exist yet or when the first tab's custom view has no
        // badge view.
        if (badge == null) {
            return
        }

        badge.text = unreadReservationCount.toString()
        // Zero or a negative count hides the badge.
        badge.visibility = if (unreadReservationCount > 0) View.VISIBLE else View.GONE
    }
}
