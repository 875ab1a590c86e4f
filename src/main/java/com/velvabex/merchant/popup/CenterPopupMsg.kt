/*
 * Shows a centered dialog with a success or danger icon and a message, inflated from the same
 * layout the bottom-sheet popup uses. The message and type live in the fragment arguments and are
 * read through getters while the view is built. The confirm button and every other dismissal both
 * reach onDismiss, which runs the handler. onResume then sizes the window to nine tenths of the
 * screen width and applies a rounded background.
 */
package com.velvabex.merchant.popup

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.velvabex.merchant.R
import com.velvabex.merchant.common.UIHelper

/**
 * Centered dialog form of BottomPopupMsg; dismissHandler runs on any dismissal. The message and
 * type are kept in the arguments, so a re-created popup shows them again; the handler is not kept.
 */
class CenterPopupMsg(msg: String = "", type: PopupType = PopupType.SUCCESS, private val dismissHandler: () -> Unit = {}) : DialogFragment() {

    init {
        arguments = bundleOf("msg" to msg, "type" to type)
    }

    // The !! holds because init always puts a message string into the arguments.
    private val msg get() = requireArguments().getString("msg")!!
    private val type get() = requireArguments().getSerializable("type") as PopupType

    private lateinit var iconView: ImageView
    private lateinit var contentView: TextView
    private lateinit var confirmButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = View.inflate(requireContext(), R.layout.popup_bottom_sheet_dialog, null)

        iconView = view.findViewById(R.id.popup_icon)
        contentView = view.findViewById(R.id.popup_content)
        confirmButton = view.findViewById(R.id.popup_button)

        // dismiss() ends up in onDismiss, which invokes the handler
        confirmButton.setOnClickListener {
            dismiss()
        }

        // Every type other than SUCCESS, which here means ERROR, shows the danger icon.
        when (type) {
            PopupType.SUCCESS -> {
                iconView.setImageResource(R.mipmap.popup_icon_success)
            }
            else -> {
                iconView.setImageResource(R.mipmap.popup_icon_danger)
            }
        }

        contentView.text = msg

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        dismissHandler()
    }

    override fun onResume() {
        super.onResume()
        // The width is 90% of the screen width, truncated by toInt, so a width of 1080 gives 972;
        // the height follows the content.
        dialog?.window?.setLayout((UIHelper.getScreenWidth(requireContext()) * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(R.drawable.center_popup_round_corner)
    }

}
