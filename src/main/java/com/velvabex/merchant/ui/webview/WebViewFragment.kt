package com.velvabex.merchant.ui.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velvabex.merchant.R
import com.velvabex.merchant.common.CWebView
import com.velvabex.merchant.common.WebViewAbilityPromoter

/**
 * Base of the tab pages: inflates xmlResourceId, finds its CWebView and registers a
 * WebViewAbilityPromoter with it and the activity.
 */
open class WebViewFragment : Fragment() {
    var xmlResourceId = 0
    var url: String? = null
    lateinit var webView: CWebView
        private set
    private val webViewAbilityPromoter = WebViewAbilityPromoter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(xmlResourceId, container, false)
        webView = view.findViewById(R.id.webview)
        webViewAbilityPromoter.registerWebView(webView)
        webViewAbilityPromoter.registerActivityContext(requireActivity())
        webViewAbilityPromoter.registerPermissionActivityResult(this)
        return view
    }

    /** Loads u and leaves url as it was. */
    fun loadUrl(u: String) {
        webView.loadUrl(u)
    }
}
