/*
 * Applies commands from rebroadcast push payloads to one CWebView. Like PushNotificationHandler,
 * onReceive reads the data extra as either an array of {cmd, data} objects or one object, and
 * passes each to processCmd. A page_need_refresh command reloads the view at once if it shows that
 * page, and otherwise records the page id in shared preferences for later. A msg_to_webview
 * command hands the data object to the page's JavaScript.
 */
package com.velvabex.merchant.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64

import com.velvabex.merchant.common.CWebView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WebviewNotificationHandler(private val context: Context, private val webview: CWebView) : BroadcastReceiver() {

    @Throws(JSONException::class)
    fun processCmd(cmd: String, data: JSONObject){
        if (cmd == "page_need_refresh") {
            val pageId = data.getString("pageId")
            // Only a matching pageId reloads now, and any other id is queued.
            if (pageId == webview.pageId) {
                webview.reload()
            }else{
                val sharedPref = context.getSharedPreferences("velvabex", Context.MODE_PRIVATE)
                // The queue is kept as a JSON array string that defaults to empty; ["a"] with
                // pageId "b" becomes ["a","b"], while a repeated "a" leaves it unchanged.
                val jsonString = sharedPref.getString("refresh_page_ids", "[]")
                val refreshPageIds = mutableListOf<String>()
                val jsonArray = JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    val element = jsonArray.getString(i)
                    refreshPageIds.add(element)
                }
                if (!refreshPageIds.contains(pageId)) {
                    refreshPageIds.add(pageId)
                }
                with(sharedPref.edit()) {
                    putString("refresh_page_ids", JSONArray(refreshPageIds).toString())
                    // apply saves in the background, so the method returns before the value
                    // reaches disk.
                    apply()
                }
            }
            return
        }

        if(cmd == "msg_to_webview"){
            // Base64 of the UTF-8 JSON text has no backtick or dollar sign, so it cannot close the
            // template literal, and the line breaks that DEFAULT inserts are allowed inside it.
            val base64Data = Base64.encodeToString(data.toString().toByteArray(), Base64.DEFAULT)
            webview.evaluateJavascript("from_app_on_received_notification(`$base64Data`);", null)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notificationTitle = intent.getStringExtra("title")
        val notificationBody = intent.getStringExtra("body")
        val notificationData = intent.getStringExtra("data")

        // A missing data extra skips the message, and an empty string fails both parses below, so
        // nothing happens.
        if(notificationData != null){
            println("WebviewNotificationHandler: $notificationTitle, $notificationBody, $notificationData")

            try {
                val jsonArray = JSONArray(notificationData)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val cmd = jsonObject.getString("cmd")
                    val data = jsonObject.getJSONObject("data")
                    processCmd(cmd, data)
                }
            } catch (e: Exception) {}

            try {
                val jsonObject = JSONObject(notificationData)
                val cmd = jsonObject.getString("cmd")
                val data = jsonObject.getJSONObject("data")
                processCmd(cmd, data)
            } catch (e: Exception) {}
        }
    }
}
