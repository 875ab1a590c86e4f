/*
 * A base activity that owns a WebViewAbilityPromoter, registers itself as its activity context in
 * onCreate, and lets subclasses register their web view through setWebView.
 */
package com.velvabex.merchant.common

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

open class WebViewEnabledActivity: FragmentActivity() {

    var webViewAbilityPromoter = WebViewAbilityPromoter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webViewAbilityPromoter.registerActivityContext(this)
    }

    fun setWebView(wv: CWebView) {
        this.webViewAbilityPromoter.registerWebView(wv)
    }


}
