package com.velvabex.merchant.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velvabex.merchant.R;
import com.velvabex.merchant.common.CWebView;
import com.velvabex.merchant.common.WebViewAbilityPromoter;

/**
 * Base of the tab pages: inflates xmlResourceId, finds its CWebView and registers a
 * WebViewAbilityPromoter with it and the activity. Written in Java so that Kotlin callers can
 * use both the property form (url = …) and the method form (setUrl(…)).
 */
public class WebViewFragment extends Fragment {
    private int xmlResourceId;
    private String url;
    private CWebView webView;
    private final WebViewAbilityPromoter webViewAbilityPromoter = new WebViewAbilityPromoter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(xmlResourceId, container, false);
        webView = view.findViewById(R.id.webview);
        webViewAbilityPromoter.registerWebView(webView);
        webViewAbilityPromoter.registerActivityContext(requireActivity());
        webViewAbilityPromoter.registerPermissionActivityResult(this);
        return view;
    }

    /** Loads u and leaves url as it was. */
    public void loadUrl(String u) {
        webView.loadUrl(u);
    }

    public int getXmlResourceId() {
        return xmlResourceId;
    }

    public void setXmlResourceId(int xmlResourceId) {
        this.xmlResourceId = xmlResourceId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public CWebView getWebView() {
        return webView;
    }
}
