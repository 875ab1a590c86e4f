package com.velvabex.merchant.common

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The app's WebView: JavaScript and DOM storage on, and the page's domain and id read from the
 * URL it shows.
 */
@SuppressLint("SetJavaScriptEnabled")
class CWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /** scheme://host[:port] of the page loaded, "" before any. */
    val currentDomain: String
        get() {
            val uri = Uri.parse(url ?: return "")
            val host = uri.host ?: return ""
            return "${uri.scheme}://$host" + if (uri.port != -1) ":${uri.port}" else ""
        }

    /** The path of the page loaded. */
    val pageId: String
        get() = url?.let { Uri.parse(it).path } ?: ""

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                swipeRefreshLayout?.isRefreshing = false
            }
        }
    }

    fun setSwipeRefreshLayout(srl: SwipeRefreshLayout) {
        swipeRefreshLayout = srl
    }
}
