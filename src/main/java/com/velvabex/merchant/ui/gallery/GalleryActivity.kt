/*
 * Builds a vertical list of full-width images inside a ScrollView in code, with no layout file,
 * and loads each URL through Glide.
 */
package com.velvabex.merchant.ui.gallery

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import org.json.JSONArray

/**
 * Shows the images of the "media_items" extra: the JSON array of attachments, each a URL or an
 * object with a "url".
 */
class GalleryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        // Without the extra the array is empty, and the screen shows an empty scroll view.
        val items = JSONArray(intent.getStringExtra("media_items") ?: "[]")
        for (i in 0 until items.length()) {
            // An object element gives its "url" ({"url":"a.jpg"} gives "a.jpg"); a plain string
            // element gives itself ("b.jpg" gives "b.jpg").
            val url = items.optJSONObject(i)?.optString("url") ?: items.optString(i)
            val imageView = ImageView(this)
            imageView.contentDescription = url
            // With a WRAP_CONTENT height this keeps each image's aspect ratio at full width.
            imageView.adjustViewBounds = true
            list.addView(imageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Glide loads in the background and ties the request to this activity's lifecycle.
            Glide.with(this).load(url).into(imageView)
        }
        val scrollView = ScrollView(this)
        scrollView.addView(list)
        setContentView(scrollView)
    }
}
