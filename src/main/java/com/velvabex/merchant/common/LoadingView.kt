/*
 * A centered busy indicator that inflates its loading layout into itself and starts the animated
 * GIF when built. show can swap the caption and then reveals the view.
 */
package com.velvabex.merchant.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.velvabex.merchant.R

class LoadingView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val loadingImageView: ImageView =
        inflate(context, R.layout.loading_view, this).findViewById(R.id.loading_image_view)

    init {
        // Load the GIF from the mipmap resources using Glide
        Glide.with(this)
            .asGif()
            .load(R.mipmap.loading_2)
            .into(loadingImageView)
    }

    fun setLoadingText(text: String) {
        val loadingTextView = findViewById<TextView>(R.id.loading_text_view)
        loadingTextView.text = text
    }

    fun show(message: String? = null) {
        // A null message keeps whatever caption was shown before.
        if (message != null) {
            setLoadingText(message)
        }

        visibility = View.VISIBLE
    }

    fun hide() {
        // INVISIBLE, not GONE, so the hidden view still keeps its layout space.
        visibility = View.INVISIBLE
    }
}
