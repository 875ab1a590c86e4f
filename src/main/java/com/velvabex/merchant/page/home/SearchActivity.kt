/*
 * Runs a search page that shows its results in a web view. When Enter is pressed, the query typed
 * in the header is URL-encoded and turned into an auth-wrapped search URL. The searchType intent
 * extra picks between a store-wide search and a search inside one shop, whose id comes from the
 * shopId extra.
 */
package com.velvabex.merchant.page.home

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.velvabex.merchant.R
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.CWebView
import com.velvabex.merchant.common.LangUtil
import com.velvabex.merchant.common.WebViewAbilityPromoter

class SearchActivity : AppCompatActivity() {
    var webViewAbilityPromoter : WebViewAbilityPromoter = WebViewAbilityPromoter()
    /**
     * Set from the intent in onCreate, falling back to "all" when the extra is absent.
     */
    var searchType: String = "all"
    var shopId:Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_search)
        webViewAbilityPromoter.registerWebView(findViewById(R.id.web_view))
        webViewAbilityPromoter.registerActivityContext(this)
        webViewAbilityPromoter.registerPermissionActivityResult()
        findViewById<View>(R.id.search_header_search_cancel).setOnClickListener {
            finish()
        }
        val inputView = findViewById<View>(R.id.search_header_search_input)
        inputView.requestFocus()

        val cancelTextView = findViewById<TextView>(R.id.search_header_search_cancel)
        cancelTextView.text = LangUtil.t("cancel")

        // Retrieve the Intent extra
        searchType = intent.getStringExtra("searchType") ?: "all"
        // shopId is read only for "inshop"; otherwise it stays 0.
        if (searchType == "inshop") {
            shopId = intent.getIntExtra("shopId", 0)
        }
        inputView.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                val queryText = findViewById<TextView>(R.id.search_header_search_input).text.toString()
                // An empty query still consumes Enter but loads nothing.
                if (queryText.isEmpty()) {
                    return@setOnKeyListener true
                }
                val webView = findViewById<CWebView>(R.id.web_view)
                // Percent-encodes the query, so "red shoes" becomes "red%20shoes".
                val keyword = Uri.encode(queryText)
                // Any type other than "all" uses the in-shop URL, so an unknown type searches shop
                // 0, while "all" sends a fixed shopId of 1.
                val url = if (searchType == "all") {
                    println("searchType: $searchType")
                    "https://store.example/search?shopId=1&keyword=$keyword"
                } else {
                    "https://store.example/search/product-in-shop?shopId=$shopId&keyword=$keyword"
                }
                webView.loadUrl(AuthHelper.getAuthUrl(this, url))
                true
            } else {
                // Keys other than Enter are left to the input view's default handling.
                false
            }
        }
    }
}
