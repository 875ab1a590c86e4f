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
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velvabex.merchant.R

/**
 * dismissHandler runs on every dismissal, not only after the confirm button. The message and type
 * are kept in the arguments, so a popup that the system re-creates (through the no-argument
 * constructor) shows them again; the handler is not kept.
 */
class BottomPopupMsg(msg: String = "", type: PopupType = PopupType.SUCCESS, private val dismissHandler: () -> Unit = {}) : BottomSheetDialogFragment() {

    init {
        arguments = bundleOf("msg" to msg, "type" to type)
    }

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

        // The dialog already exists when onCreateView runs, so the cast holds here.
        val behavior = (dialog as BottomSheetDialog).behavior
        // Swiping down cannot close the sheet; the confirm button still dismisses it.
        behavior.isDraggable = false

        // dismiss() ends up in onDismiss, which invokes the handler
        confirmButton.setOnClickListener {
            dismiss()
        }

        // Any type other than SUCCESS shows the danger icon.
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
}
