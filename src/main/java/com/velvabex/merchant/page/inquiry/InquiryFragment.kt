/*
 * Shows the signed-in inquiry web page in a WebViewFragment, reusing the page_order layout with
 * its tab bar hidden. The page loads again on each resume and on pull-to-refresh, and setBadge
 * reloads it when the unread count changes while the fragment is visible.
 */
package com.velvabex.merchant.page.inquiry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velvabex.merchant.R
import com.velvabex.merchant.business.UrlSchema
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.ui.webview.WebViewFragment

class InquiryFragment : WebViewFragment() {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var unreadInquiryCount = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both fields are assigned before super.onCreateView, so they already hold this page's
        // layout and URL when the base class runs.
        xmlResourceId = R.layout.page_order
        url = AuthHelper.getAuthUrl(requireActivity(), UrlSchema.inquiry)
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view?.findViewById<View>(R.id.tab_layout)?.visibility = View.GONE
        swipeRefreshLayout = view?.findViewById(R.id.swipe_refresh_layout)!!
        swipeRefreshLayout.setOnRefreshListener {
            webView.loadUrl(url!!)
        }
        webView.setSwipeRefreshLayout(swipeRefreshLayout)
        return view
    }

    fun setBadge(unreadInquiryCount: Int) {
        // A changed count causes a reload only while the fragment is visible, but the count is
        // stored either way. For example, going from 0 to 3 while hidden stores 3, and a later
        // visible call with 3 does not reload.
        if(this.isVisible) {
            if(this.unreadInquiryCount != unreadInquiryCount){
                webView.reload()
            }
        }
        this.unreadInquiryCount = unreadInquiryCount
    }

    override fun onResume() {
        super.onResume()
        UIHelper.showStatusBar(requireActivity())
        webView.loadUrl(url!!)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden){
            UIHelper.showStatusBar(requireActivity())
        }
    }
}
