/*
 * Turns a GET_CONTENT picker into an activity result contract. The input pairs a MIME type string
 * with a multi-select flag. The result lists the chosen URIs, and it is empty when the result is
 * not OK or no intent returns.
 */
package com.velvabex.merchant.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import androidx.activity.result.contract.ActivityResultContract

class PickMediaContract : ActivityResultContract<Pair<String, Boolean>, List<Uri>>() {
    override fun createIntent(context: Context, input: Pair<String, Boolean>): Intent {
        val (mimeTypes, allowMultiple) = input
        println("mimeTypes: $mimeTypes, allowMultiple: $allowMultiple")
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            type = mimeTypes  // Set the type of files you want to pick
            if (mimeTypes.contains(",")) {
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.split(",").toTypedArray())
            }
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        val uriList = mutableListOf<Uri>()
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // clipData is read first because a multi-select result holds its items there.
            // Otherwise data carries the single URI.
            if (intent.clipData != null) {
                // Multiple items selected
                val clipData = intent.clipData!!
                for (i in 0 until clipData.itemCount) {
                    uriList.add(clipData.getItemAt(i).uri)
                }
            } else if (intent.data != null) {
                // Single item selected
                uriList.add(intent.data!!)
            }
        }
        return uriList
    }
}
