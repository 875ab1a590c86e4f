/*
 * Uploads an image or video picked by Uri in two steps: a signed-in POST asks the server for an
 * uploadUrl and a fileUrl, then a coroutine on the IO dispatcher reads the whole content and PUTs
 * it to uploadUrl. The two public methods differ only in the mediaType they pass to upload.
 */
package com.velvabex.merchant.business

import android.app.Activity
import android.net.Uri
import com.velvabex.merchant.common.AuthHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class UploadService : BaseBusiness() {
    companion object {
        fun uploadImage(activity: Activity, uri: Uri, requireSignedUrl: Boolean, domain: String, uiUpdate: (success: Boolean, message: String) -> Unit) {
            upload(activity, uri, "image", requireSignedUrl, domain, uiUpdate)
        }

        fun uploadVideo(activity: Activity, uri: Uri, requireSignedUrl: Boolean, domain: String, uiUpdate: (success: Boolean, message: String) -> Unit) {
            upload(activity, uri, "video", requireSignedUrl, domain, uiUpdate)
        }

        /**
         * Asks the server where to put the file, then PUTs its bytes there. The callback runs on
         * the main thread with the file's URL, or with the error message.
         */
        private fun upload(activity: Activity, uri: Uri, mediaType: String, requireSignedUrl: Boolean, domain: String, uiUpdate: (Boolean, String) -> Unit) {
            // The resolver's MIME type, or application/octet-stream when it has none, is both
            // announced to the server and sent as the PUT's Content-Type, so the two always match.
            val contentType = activity.contentResolver.getType(uri) ?: "application/octet-stream"
            // All values are strings; fileName falls back to the media type, e.g. "image", when
            // the Uri has no last path segment.
            val params = mapOf(
                "mediaType" to mediaType,
                "contentType" to contentType,
                "fileName" to (uri.lastPathSegment ?: mediaType),
                "requireSignedUrl" to requireSignedUrl.toString(),
                "domain" to domain,
            )
            postJson(activity, AuthHelper.getAuthUrl(activity, UrlSchema.getUploadInfo), params) { isError, errorMsg, json ->
                if (isError || json == null) {
                    // No upload is tried, and the server's error message goes to the callback
                    // unchanged.
                    uiUpdate(false, errorMsg)
                    return@postJson
                }
                CoroutineScope(Dispatchers.IO).launch {
                    val result = try {
                        // The whole file is read into memory before connecting; a null stream
                        // throws here and ends in the catch below.
                        val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                        val connection = URL(json.getString("uploadUrl")).openConnection() as HttpURLConnection
                        connection.requestMethod = "PUT"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", contentType)
                        connection.outputStream.use { it.write(bytes) }
                        // Reading responseCode sends the request and waits for the answer.
                        val status = connection.responseCode
                        connection.disconnect()
                        // Only a 2xx status counts as success, and only then is fileUrl read from
                        // the first answer.
                        if (status in 200..299) true to json.getString("fileUrl")
                        else false to "upload failed: HTTP $status"
                    } catch (e: Exception) {
                        // This also catches a missing uploadUrl or fileUrl key and any I/O error.
                        false to (e.message ?: "upload failed")
                    }
                    withContext(Dispatchers.Main) {
                        uiUpdate(result.first, result.second)
                    }
                }
            }
        }
    }
}
