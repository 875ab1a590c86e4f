/*
 * Builds the home screen, a collapsing header over a web view that opens the store home page with
 * auth wrapped into its URL, plus location, search and scanner entry points. onCreateView wires
 * the views and the web view helper and records the load time. onHiddenChanged reloads the page
 * only if the last load was more than five minutes earlier. A broadcast receiver that passes
 * messages to the web view is registered in onResume and unregistered in onPause, so those two
 * calls must stay paired.
 */
package com.velvabex.merchant.page.home

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.velvabex.merchant.MainActivity
import com.velvabex.merchant.R
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.CWebView
import com.velvabex.merchant.common.LangUtil
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.common.WebViewAbilityPromoter
import com.velvabex.merchant.message.WebviewNotificationHandler
import com.velvabex.merchant.ui.QRScannerActivity

class HomeFragment : Fragment() {
    private lateinit var locationTextView: TextView
    private lateinit var headerLayout: RelativeLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var headerToolbar: TextView
    private lateinit var webView: CWebView;
    private lateinit var notificationHandler: WebviewNotificationHandler;
    /**
     * Holds the time of the last load or reload in milliseconds, checked against the five-minute
     * window in onHiddenChanged; pull-to-refresh does not update it.
     */
    private var lastLoadTime: Long = 0L;
    private val webViewAbilityPromoter = WebViewAbilityPromoter()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.page_home, container, false)
        webView = root.findViewById(R.id.web_view)
        locationTextView = root.findViewById(R.id.user_location)
        headerLayout = root.findViewById(R.id.home_header_container)
        appBarLayout = root.findViewById(R.id.app_bar_layout)
        headerToolbar = root.findViewById(R.id.home_header_toolbar)
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
        }
        // header
        val headerSearchText = root.findViewById<TextView>(R.id.home_header_search_text)
        headerSearchText.text = LangUtil.t("index_search")


        // The label is set here even when the address is empty; onResume only overwrites it with a
        // non-empty one.
        val location = AuthHelper.getUserLocation(requireActivity())
        locationTextView.text = location.address
        // The promoter gets the web view, the activity and this fragment before the first loadUrl
        // call.
        webViewAbilityPromoter.registerWebView(webView)
        webViewAbilityPromoter.registerActivityContext(requireActivity()) // 设置 Activity 上下文
        webViewAbilityPromoter.registerPermissionActivityResult(this)
        webView.loadUrl(AuthHelper.getAuthUrl(requireActivity(),"https://store.example/"))

        appBarLayout.addOnOffsetChangedListener { appBarLayoutInst, verticalOffset ->
            val seekPos = Math.abs(verticalOffset)
            if (seekPos >= appBarLayoutInst.totalScrollRange) {
                // 应用栏完全折叠
                headerToolbar.setBackgroundResource(R.color.white)
                headerToolbar.setTextColor(resources.getColor(R.color.primaryColor))
            } else {
                headerToolbar.setBackgroundResource(R.color.primaryColor)
                headerToolbar.setTextColor(resources.getColor(R.color.white))
            }
        }
        val locationHeadImage = root.findViewById<ImageView>(R.id.user_head_image)
        locationHeadImage.setOnClickListener {
            (requireActivity() as MainActivity).changeBottomNavigationItem(2)
        }

        // search
        val searchContainer = root.findViewById<View>(R.id.home_header_search)
        searchContainer.setOnClickListener {
            val intent = Intent(requireActivity(), SearchActivity::class.java)
            startActivity(intent)
        }
        // message handler
        notificationHandler = WebviewNotificationHandler(requireContext(), webView)
        lastLoadTime = System.currentTimeMillis()
        // scanner
        val scanImage = root.findViewById<ImageView>(R.id.qr_scan_image)
        scanImage.setOnClickListener {
            val intent = Intent(requireActivity(), QRScannerActivity::class.java)
            intent.putExtra("title","Scan QR Code/Barcode");
            startActivity(intent);
        }

        return root
    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // 当前Fragment被显示
            UIHelper.hideStatusBar(requireActivity())
            // The interval is 300000 ms, so showing the fragment 6 minutes after the last load
            // reloads and restarts the timer, while 4 minutes does nothing.
            val lastLoadTimeInterval = 1000 * 60 * 5
            if (System.currentTimeMillis() - lastLoadTime > lastLoadTimeInterval) {
                webView.reload();
                lastLoadTime = System.currentTimeMillis();
            }
        }
    }

    override fun onResume() {
        super.onResume()
        UIHelper.hideStatusBar(requireActivity())

        // fresh address
        val location = AuthHelper.getUserLocation(requireActivity())
        // An empty address keeps the current label, for example one set through setLocationText.
        if(location.address != "") {
            locationTextView.text = location.address
        }
        // RECEIVER_NOT_EXPORTED limits delivery of remote_msg_broadcast to broadcasts from within
        // this app; unregistering in onPause keeps at most one live registration.
        requireContext().registerReceiver(
            notificationHandler,
            IntentFilter("remote_msg_broadcast"),
            Context.RECEIVER_NOT_EXPORTED
        )
    }
    /**
     * Lets other code replace the header label; onCreateView must have run first, since
     * locationTextView is lateinit.
     */
    fun setLocationText(locationText: String) {
        locationTextView.text = locationText
    }
    override fun onPause() {
        super.onPause()
        // 取消注册广播接收器
        context?.unregisterReceiver(notificationHandler)
    }

}
