/*
 * Shows messages over a FragmentActivity in three forms: a bottom-sheet popup and a centered
 * popup, each shown through the activity's fragment manager under its own fixed tag, and a
 * short-lived toast-like dialog. The toast dialog has no dim and a transparent background, scales
 * in from three times its size over half a second, and is dismissed by a delayed post.
 */
package com.velvabex.merchant.popup

import android.animation.ObjectAnimator
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.velvabex.merchant.R

class PopupMsgManager(private val context: FragmentActivity) {

    fun showBottomPopupMsg(msg: String, type: PopupType, dismissHandler: () -> Unit = {}) {
        val popupMsg = BottomPopupMsg(msg, type, dismissHandler)
        popupMsg.show(context.supportFragmentManager, "bottom_popup_msg")
    }

    fun showCenterPopupMsg(msg: String, type: PopupType, dismissHandler: () -> Unit = {}) {
        val popupMsg = CenterPopupMsg(msg, type, dismissHandler)
        popupMsg.show(context.supportFragmentManager, "popup_msg")
    }

    fun showToast(msg: String, dismissAfterSeconds: Long = 3) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.toast)

        val textView = dialog.findViewById<TextView>(R.id.toast_text_view)
        textView.text = msg

        val window = dialog.window
        window?.setDimAmount(0.0f);
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        val xScaleUp = ObjectAnimator.ofFloat(window?.getDecorView(), "scaleX",  3.0f, 1.0f)
        xScaleUp.duration = 500
        val yScaleUp = ObjectAnimator.ofFloat(window?.getDecorView(), "scaleY",  3.0f, 1.0f)
        yScaleUp.duration = 500

        xScaleUp.start()
        yScaleUp.start()

        // Handler() binds to the calling thread's looper, so showToast must run on a thread that
        // has one, such as the main thread; the default 3 seconds becomes a 3000 ms delay.
        val handler = Handler()
        handler.postDelayed({
            dialog.dismiss()
        }, dismissAfterSeconds * 1000)
    }
}
