/*
 * Shows the signed-in account page in the shared web view screen, reusing the order page layout
 * with its tab strip hidden. The layout id and authenticated URL are assigned before the parent's
 * onCreateView runs. Pull-to-refresh and every resume load that same URL. The status bar is hidden
 * on resume and whenever the fragment is shown again.
 */
package com.velvabex.merchant.page.my

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velvabex.merchant.R
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.ui.webview.WebViewFragment

class MyFragment : WebViewFragment() {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        xmlResourceId = R.layout.page_order
        url = AuthHelper.getAuthUrl(requireActivity(), "https://shop.example/my")

        var view = super.onCreateView(inflater, container, savedInstanceState)

        // The order layout brings a tab strip that this page has no use for, so it is hidden here.
        val tabLayout = view?.findViewById<View?>(R.id.tab_layout)
        tabLayout?.visibility = View.GONE

        // The !! throws if the parent returned no view or the layout lacks swipe_refresh_layout.
        swipeRefreshLayout = view?.findViewById(R.id.swipe_refresh_layout)!!
        swipeRefreshLayout.setOnRefreshListener {
            // Refresh loads the fixed start URL rather than reloading whatever page the user has
            // navigated to.
            webView.loadUrl(url!!)
        }

        webView.setSwipeRefreshLayout(swipeRefreshLayout)

        return view
    }


    override fun onResume() {
        super.onResume()

        UIHelper.hideStatusBar(requireActivity())

        // Each resume loads the start URL again, so navigation inside the page is reset.
        webView.loadUrl(url!!)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Show/hide switching does not run onResume, so the status bar has to be hidden here too.
        if (!hidden) {
            UIHelper.hideStatusBar(requireActivity())
        }
    }

    override fun onLowMemory() {
        println("Memory is Low")
        super.onLowMemory()
    }
}
