/*
 * Shows a web page in a bottom sheet that cannot be dragged and whose web view is 70% of the
 * screen height, then runs a callback when the sheet closes. onCreateView inflates the layout and
 * passes the web view, the host activity and this fragment to a WebViewAbilityPromoter before it
 * loads the URL read back from the arguments. The choice of handler depends on call order:
 * onCancel must set its flag before onDismiss reads it.
 */
package com.velvabex.merchant.common

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velvabex.merchant.R

/**
 * Exactly one handler runs per close: cancelHandler if the sheet was cancelled, dismissHandler
 * otherwise. The URL is kept in the arguments, so a sheet that the system re-creates (through the
 * no-argument constructor) loads it again; the handlers are not kept.
 */
class WebViewBottomSheetFragment(
    url: String = "",
    private val dismissHandler: () -> Unit = {},
    private val cancelHandler: () -> Unit = {},
) : BottomSheetDialogFragment() {

    init {
        // Set at construction, before the fragment is attached, so requireArguments in
        // onCreateView always finds the bundle.
        arguments = bundleOf("url" to url)
    }

    private lateinit var webView: CWebView

    private var cancelled = false

    private val webViewAbilityPromoter = WebViewAbilityPromoter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = View.inflate(requireContext(), R.layout.fragment_bottom_sheet_dialog, null)
        webView = view.findViewById(R.id.webview)

        webViewAbilityPromoter.registerWebView(webView)
        webViewAbilityPromoter.registerActivityContext(requireActivity())
        webViewAbilityPromoter.registerPermissionActivityResult(this)
        webViewAbilityPromoter.currentDialogFragment = this

        // 加载 URL
        webView.loadUrl(requireArguments().getString("url")!!)

        val screenHeight = UIHelper.getScreenHeight(requireActivity())
        val layoutParams = webView.layoutParams
        // For example, a screen height of 2000 px gives 1400 px, with any fraction dropped by
        // toInt.
        layoutParams.height = (screenHeight * 0.7).toInt()

        webView.layoutParams = layoutParams

        // The cast assumes the dialog created for this fragment is a BottomSheetDialog and already
        // exists when the view is built.
        val bottomSheetBehavior = (dialog as BottomSheetDialog).behavior
        bottomSheetBehavior.isDraggable = false

        return view
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Returning here keeps dismissHandler from also running after a cancel.
        if (cancelled) {
            this.cancelHandler()
            return
        }

        this.dismissHandler()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        cancelled = true
    }

}
