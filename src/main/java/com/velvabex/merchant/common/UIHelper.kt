package com.velvabex.merchant.common

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.velvabex.merchant.R
import com.velvabex.merchant.popup.PopupMsgManager
import com.velvabex.merchant.popup.PopupType

class UIHelper {
    companion object {

        /// This method is used to set the color of the status bar text
        /// It accepts a boolean, setting light to true will make the status bar text light, and false makes it dark
        fun setStatusBarTextColor(window: Window, light: Boolean) {
            var newUiOptions = window.decorView.systemUiVisibility
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for dark icons, so clearing it gives light text
            // and setting it gives dark text.
            newUiOptions = if (light)
                newUiOptions and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            else
                newUiOptions or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.decorView.systemUiVisibility = newUiOptions
        }

        fun hideStatusBar(activity: FragmentActivity) {
            // On API 30 and above, the layout extends under a transparent status bar. Below 30,
            // the bar is hidden with immersive sticky flags that replace every other visibility
            // flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                activity.window.statusBarColor = Color.TRANSPARENT
            } else {
                val flags = (View.SYSTEM_UI_FLAG_FULLSCREEN  // Hide status bar
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE  // Keep the layout stable
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  // Enable immersive mode
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  // Enable fullscreen layout
                        )
                activity.window.decorView.systemUiVisibility = flags
            }
        }

        fun showStatusBar(activity: FragmentActivity) {
            activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.white)
            // Assigning rather than OR-ing drops every flag set before, including those set by
            // hideStatusBar.
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            activity.window.decorView.systemUiVisibility =
                activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
        }


        // common method to get the screen height.
        fun getScreenHeight(context: Context): Int {
            // Reads the default display's size in pixels, not dp.
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            return dm.heightPixels
        }

        // common method to get the screen width.
        fun getScreenWidth(context: Context): Int {

            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            return dm.widthPixels
        }

        /**
         * Takes the top edge of the window's visible frame, which is only meaningful once the
         * window has been laid out.
         */
        private fun getStatusBarHeight(activity: Activity): Int {
            val rectangle = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(rectangle)
            return rectangle.top
        }

        /**
         * Every call adds a new centered view to the activity's content frame, visible at once.
         * The caller keeps the returned view to hide it.
         */
        fun newLoadingView(activity: FragmentActivity): LoadingView {

            val rootLayout = activity.findViewById<FrameLayout>(android.R.id.content)
            val loadingView = LoadingView(activity)
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER

            loadingView.layoutParams = layoutParams
            rootLayout.addView(loadingView)
            loadingView.visibility = View.VISIBLE
            return loadingView
        }

        /**
         * type defaults to SUCCESS, but an explicit null throws at the !!. A new PopupMsgManager
         * is made on each call.
         */
        fun showBottomPopupMsg(activity: FragmentActivity, msg: String, type: PopupType? = PopupType.SUCCESS) {
            PopupMsgManager(activity).showBottomPopupMsg(msg, type!!)
        }

        fun showCenterPopupMsg(activity: FragmentActivity, msg: String, type: PopupType? = PopupType.SUCCESS) {
            PopupMsgManager(activity).showCenterPopupMsg(msg, type!!)
        }

        /**
         * The result is truncated toward zero. 16dp at density 2.625 gives 42px, while 1dp at
         * density 0.75 gives 0.
         */
        fun dpToPx(context: Context, dp: Int): Int {
            val metrics = context.resources.displayMetrics
            val px = dp * metrics.density
            return px.toInt()
        }

        /**
         * Needs a ConstraintLayout with id root_view in the current layout. The dim overlay
         * swallows all touches until the OK button dismisses the sheet.
         */
        fun showBottomSheetView(context: Activity, msg: String, onDismissed: () -> Unit) {
            val rootView = context.findViewById<ConstraintLayout>(R.id.root_view)
            val background = ConstraintLayout(context)
            background.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            // Alpha 100 of 255 gives roughly 39% black.
            background.setBackgroundColor(Color.argb(100, 0, 0, 0))
            background.id = View.generateViewId()

            background.setOnTouchListener { _, _ ->
                // Consume the touch event to prevent click events on underlying elements
                true
            }

            // The high elevation draws the overlay above siblings with lower elevation.
            background.elevation = 100f

            val rectShape = GradientDrawable()
            rectShape.shape = GradientDrawable.RECTANGLE
            rectShape.setColor(ContextCompat.getColor(context, R.color.white))  // Set your desired background color
            val r = dpToPx(context, 16).toFloat()
            // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the top corners are rounded.
            rectShape.cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)

            val view = ConstraintLayout(context)
            view.id = View.generateViewId()
            view.background = rectShape
            val viewParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )

            viewParams.leftToLeft = ConstraintSet.PARENT_ID
            viewParams.rightToRight = ConstraintSet.PARENT_ID
            view.layoutParams = viewParams
            // Hidden until the posted block runs, so the sheet is measured without flashing at its
            // resting place first.
            view.visibility = View.INVISIBLE
            // These paddings are raw pixels, not dp, so their visual size varies with density.
            view.setPadding(30, 30, 30, 100)  // Padding added for aesthetic spacing

            // Create a TextView
            val textView = TextView(context)
            textView.id = View.generateViewId()
            textView.text = msg
            textView.textSize = 16f
            textView.setPadding(20, 20, 20, 20)
            textView.setTextColor(ContextCompat.getColor(context, R.color.black))
            textView.gravity = Gravity.CENTER

            // Create LayoutParams for the TextView
            val textViewParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            textViewParams.topMargin = dpToPx(context, 20)
            textView.layoutParams = textViewParams

            // Create a Button
            val button = Button(context)
            button.id = View.generateViewId()
            button.text = "OK"
            button.setTextColor(ContextCompat.getColor(context, R.color.white))

            button.setOnClickListener {
                button.isEnabled = false
                // Create an ObjectAnimator to animate the Y position of the sheet
                val startY =
                    rootView.height.toFloat()  // Starting Y position is below the screen height
                val endY =
                    rootView.height - view.height / 1f  // Ending Y position rests the sheet at the bottom of the screen

                // Running from endY back to startY slides the sheet down past the bottom edge.
                val animator = ObjectAnimator.ofFloat(view, "translationY", endY, startY)
                animator.duration = 200  // Set the duration of the animation (in milliseconds)

                animator.start()
                // The listener is added after start() but still gets onAnimationEnd, because the
                // animation finishes on a later frame.
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // Remove the overlay once the sheet has slid out
                        rootView.removeView(background)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
                // Runs at once, before the slide-out ends and before the overlay is removed.
                onDismissed()

            }

            // Create LayoutParams for the Button
            val buttonParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            // Places the button below the message text.
            buttonParams.topToBottom = textView.id
            buttonParams.topMargin = dpToPx(context, 30)
            button.layoutParams = buttonParams

            val buttonShape = GradientDrawable()
            buttonShape.shape = GradientDrawable.RECTANGLE
            buttonShape.setColor(
                ContextCompat.getColor(
                    context,
                    R.color.primaryColor
                )
            )  // Set your desired background color
            buttonShape.cornerRadius = dpToPx(context, 16).toFloat()
            button.background = buttonShape
            view.addView(textView)
            view.addView(button)
            background.addView(view)

            rootView.addView(background)
            // Use post() to ensure the layout has been measured before animating

            rootView.post {
                view.visibility = View.VISIBLE
                // Create an ObjectAnimator to animate the Y position of the sheet
                val startY =
                    rootView.height.toFloat()  // Starting Y position is below the screen height
                val endY =
                    rootView.height - view.height / 1f  // Ending Y position rests the sheet at the bottom of the screen

                println("startY: $startY")
                println("endY: $endY")

                val animator = ObjectAnimator.ofFloat(view, "translationY", startY, endY)
                animator.duration = 200  // Set the duration of the animation (in milliseconds)

                animator.start()
            }

        }

        /**
         * Builds a 300dp-wide centered popup over root_view. The overlay blocks touches underneath
         * until one of the two buttons is pressed.
         */
        fun showConfirmPopup(
            context: Context,
            msg: String,
            okButtonTitle: String,
            cancelButtonTitle: String,
            okButtonHandler: (() -> Unit)? = null
        ) {
            // context must be an Activity, otherwise this cast throws ClassCastException.
            val activity = context as Activity
            val rootView = activity.findViewById<ConstraintLayout>(R.id.root_view)
            val background = ConstraintLayout(context)
            background.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            background.setBackgroundColor(Color.argb(100, 0, 0, 0))
            background.id = View.generateViewId()

            background.setOnTouchListener { _, _ ->
                // Consume the touch event to prevent click events on underlying elements
                true
            }

            // As in showBottomSheetView, the overlay draws above elevated siblings.
            background.elevation = 100f

            val rectShape = GradientDrawable()
            rectShape.shape = GradientDrawable.RECTANGLE
            rectShape.setColor(ContextCompat.getColor(context, R.color.white))  // Set your desired background color
            rectShape.cornerRadius = dpToPx(context, 16).toFloat()


            val view = ConstraintLayout(context)
            view.id = View.generateViewId()
            view.background = rectShape
            val viewParams = ConstraintLayout.LayoutParams(
                dpToPx(context, 300),
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )

            viewParams.leftToLeft = ConstraintSet.PARENT_ID
            viewParams.rightToRight = ConstraintSet.PARENT_ID
            view.layoutParams = viewParams
            view.visibility = View.INVISIBLE
            view.setPadding(50, 50, 50, 50)  // Padding added for aesthetic spacing

            // Create a TextView
            val textView = TextView(context)
            textView.id = View.generateViewId()
            textView.text = msg
            textView.textSize = 16f
            textView.setPadding(20, 20, 20, 20)
            textView.setTextColor(ContextCompat.getColor(context, R.color.black))


            // Create a Button
            val confirmButton = Button(context)
            confirmButton.id = View.generateViewId()
            confirmButton.text = okButtonTitle
            confirmButton.setTextColor(ContextCompat.getColor(context, R.color.white))

            // Create LayoutParams for the Button
            val confirmButtonParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            confirmButtonParams.topToBottom = textView.id
            confirmButtonParams.topMargin = dpToPx(context, 30)
            confirmButton.layoutParams = confirmButtonParams

            val confirmButtonShape = GradientDrawable()
            confirmButtonShape.shape = GradientDrawable.RECTANGLE
            confirmButtonShape.setColor(
                ContextCompat.getColor(
                    context,
                    R.color.primaryColor
                )
            )  // Set your desired background color
            confirmButtonShape.cornerRadius = dpToPx(context, 16).toFloat()
            confirmButton.background = confirmButtonShape

            confirmButton.setOnClickListener {
                // A second tap while the popup slides out must not repeat the handler.
                confirmButton.isEnabled = false
                // Create an ObjectAnimator to animate the Y position of the popup
                val startY = rootView.height.toFloat()  // Starting Y position is below the screen height
                // Centers the popup, for example (2000 / 2) - (400 / 2) = 800 for a 2000px root
                // and a 400px popup.
                val endY = rootView.height/2f - view.height/2f  // Ending Y position is the center of the screen

                val animator = ObjectAnimator.ofFloat(view, "translationY", endY, startY)
                animator.duration = 500  // Set the duration of the animation (in milliseconds)

                animator.start()
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // Remove the overlay once the popup has slid out
                        rootView.removeView(background)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
                // The handler is called at once, not after the popup has finished sliding out.
                okButtonHandler?.invoke()
            }

            // Create a Button
            val cancelButton = Button(context)
            cancelButton.id = View.generateViewId()
            cancelButton.text = cancelButtonTitle
            cancelButton.setTextColor(ContextCompat.getColor(context, R.color.black))

            // Cancel only dismisses the popup and calls no handler.
            cancelButton.setOnClickListener {
                // Create an ObjectAnimator to animate the Y position of the popup
                val startY = rootView.height.toFloat()  // Starting Y position is below the screen height
                val endY = rootView.height/2f - view.height/2f  // Ending Y position is the center of the screen

                val animator = ObjectAnimator.ofFloat(view, "translationY", endY, startY)
                animator.duration = 500  // Set the duration of the animation (in milliseconds)

                animator.start()
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // Remove the overlay once the popup has slid out
                        rootView.removeView(background)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
            }

            // Create LayoutParams for the Button
            val cancelButtonParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            cancelButtonParams.topToBottom = confirmButton.id
            cancelButtonParams.topMargin = dpToPx(context, 15)
            cancelButton.layoutParams = cancelButtonParams

            val cancelButtonShape = GradientDrawable()
            cancelButtonShape.shape = GradientDrawable.RECTANGLE
            cancelButtonShape.setColor(
                ContextCompat.getColor(
                    context,
                    R.color.gray_200
                )
            )  // Set your desired background color
            cancelButtonShape.cornerRadius = dpToPx(context, 16).toFloat()
            cancelButton.background = cancelButtonShape

            val textViewParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            view.addView(textView, textViewParams)
            view.addView(confirmButton)
            view.addView(cancelButton)

            textView.layoutParams = textViewParams


            background.addView(view)

            rootView.addView(background)
            // Use post() to ensure the layout has been measured before animating
            rootView.post {
                view.visibility = View.VISIBLE
                // Create an ObjectAnimator to animate the Y position of the popup
                val startY = rootView.height.toFloat()  // Starting Y position is below the screen height
                val endY = rootView.height/2f - view.height/2f  // Ending Y position is the center of the screen

                println("startY: $startY")
                println("endY: $endY")

                val animator = ObjectAnimator.ofFloat(view, "translationY", startY, endY)
                // The popup enters in 200 ms, while both buttons dismiss it over 500 ms.
                animator.duration = 200  // Set the duration of the animation (in milliseconds)

                animator.start()
            }

        }

    }
}
