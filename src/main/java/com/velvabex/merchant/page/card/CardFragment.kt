/*
 * Shows the card pages in a web view with three custom tabs above it, and each tab loads its own
 * auth-wrapped URL through the inherited loadUrl. The layout id and the starting url are assigned
 * before super.onCreateView builds the root view. onResume loads that url into the web view every
 * time the fragment resumes. Pull-to-refresh reloads the current page, and the swipe layout is
 * also handed to the web view.
 */
package com.velvabex.merchant.page.card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.velvabex.merchant.R
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.LangUtil
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.ui.webview.WebViewFragment

class CardFragment : WebViewFragment() {
    private lateinit var tabLayout : TabLayout
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        xmlResourceId = R.layout.page_order
        url = AuthHelper.getAuthUrl(requireActivity(), "https://store.example/card")
        val rootView = super.onCreateView(inflater, container, savedInstanceState)!!
        this.tabLayout = rootView.findViewById(R.id.tab_layout)
        // The order here fixes the positions used in onTabSelected: 0 is the redeem text, 1
        // redeemed and 2 all.
        val tabTexts = arrayOf(LangUtil.t("card_tab_redeem"), LangUtil.t("card_tab_redeemed"), LangUtil.t("card_tab_all"))

        for (text in tabTexts) {
            val tab = tabLayout.newTab()
            // Each tab gets its own custom_tab view, inflated without a parent, so the label sits
            // in that layout's TextView instead of the tab's default text.
            val customView = LayoutInflater.from(requireContext()).inflate(R.layout.custom_tab, null)
            val tabText = customView.findViewById<TextView>(R.id.tabText)
            tabText.text = text
            tab.customView = customView

            tabLayout.addTab(tab)
        }

        // Set up tab selection listener
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when(tab?.position) {
                    0 -> {
                        // 选中第一个Tab
                        loadUrl(AuthHelper.getAuthUrl(requireActivity(), "https://store.example/card"))
                    }
                    1 -> {
                        // 选中第二个Tab
                        loadUrl(AuthHelper.getAuthUrl(requireActivity(),"https://store.example/card/redeemed-card"))
                    }
                    2 -> {
                        // 选中第三个Tab
                        loadUrl(AuthHelper.getAuthUrl(requireActivity(),"https://store.example/card/all-cards"))
                    }
                    else -> {
                        // 其他情况
                    }
                }

            }
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
        val swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
        }
        webView.setSwipeRefreshLayout(swipeRefreshLayout)
        return rootView
    }
    override fun onResume() {
        super.onResume()
        UIHelper.showStatusBar(requireActivity())
        // Loads url on every resume; url!! throws if it is null at this point.
        webView.loadUrl(url!!)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            UIHelper.showStatusBar(requireActivity())
        } else {
            println("destroy webview")
        }
    }

}
