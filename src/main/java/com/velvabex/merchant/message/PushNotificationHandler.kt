/*
 * Turns the JSON text carried by a push notification into navigation inside the app. handle
 * accepts either an array of {cmd, data} objects or a single such object, and passes each pair to
 * processCmd. processCmd opens WebViewActivity, brings MainActivity forward, switches the bottom
 * tab, or ignores the command. Only https URLs on the vendor host get an auth key from AuthHelper
 * before they are opened, and any parse or dispatch error is caught and dropped.
 */
package com.velvabex.merchant.message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.velvabex.merchant.MainActivity
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.ui.webview.WebViewActivity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PushNotificationHandler (
    private val context: Activity,
    private val notificationData: String
    ){
    fun handle(){
        try {
            // Only the parse that matches the payload's shape does any work, and an error on one
            // element ends the loop, so later elements are skipped.
            val jsonArray = JSONArray(notificationData)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val cmd = jsonObject.getString("cmd")
                val data = jsonObject.getJSONObject("data")
                processCmd(cmd, data)
            }

        } catch (e: Exception) {}

        // A single object such as {"cmd":"my_page","data":{}} fails the array parse above and is
        // handled here, while an array fails here instead.
        try {
            val jsonObject = JSONObject(notificationData)
            val cmd = jsonObject.getString("cmd")
            val data = jsonObject.getJSONObject("data")
            processCmd(cmd, data)

        } catch (e: Exception) {}
    }

    @Throws(JSONException::class)
    private fun processCmd(cmd: String, data: JSONObject){
        println("process push notification: $cmd")

        // Opens the given URL unchanged in a web view that is not full screen, with no auth key
        // added.
        if(cmd == "url"){
            val url = data.getString("url")
            val title = data.getString("title")
            if (url != null) {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("title", title)
                intent.putExtra("fullScreen", false)
                context.startActivity(intent)
            }
            return
        }

        if(cmd == "web_view_page"){
            val url = data.getString("url")
            val title = data.getString("title")

            val intent = Intent(context, WebViewActivity::class.java)
            // Unlike the url command, this passes the address through authUrlFor, so an auth key
            // is added only for https pages on the vendor host.
            intent.putExtra("url", authUrlFor(url))
            intent.putExtra("title", title)
            context.startActivity(intent)
            return
        }

        if(cmd == "my_page"){
            val intent = Intent(context, MainActivity::class.java)
            // CLEAR_TOP reuses an existing MainActivity and removes the activities above it;
            // tabIndex 2 selects the third tab.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("tabIndex", 2)
            context.startActivity(intent)
            return
        }

        // The context must be a MainActivity here, because any other Activity makes the cast throw
        // and handle's catch quietly ends processing.
        if(cmd == "order_page"){
            println("push notification: order_page")
            (context as MainActivity).changeBottomNavigationItem(0)
            return
        }

        // The command is accepted with no action, so it is not logged as unprocessed.
        if (cmd == "digital_card") {
            return
        }

        if(cmd == "order_detail_page"){
            val orderId = data.getString("orderId")
            val title = "Order Detail"
            // The orderId is put into the query as is, so 42 gives ...detail?orderId=42, and
            // AuthHelper then adds the auth key.
            val urlWithAuthKey = AuthHelper.getAuthUrl(context, "https://sapp.vendor.example/order/detail?orderId=$orderId")

            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", urlWithAuthKey)
            intent.putExtra("title", title)
            context.startActivity(intent)
            return
        }

        println("unprocessed push notification: $cmd, $data")
    }

    private fun authUrlFor(url: String): String {
        val uri = Uri.parse(url)
        return if (uri.scheme.equals("https", ignoreCase = true) && uri.host.equals("sapp.vendor.example", ignoreCase = true)) {
            AuthHelper.getAuthUrl(context, url)
        } else {
            url
        }
    }
}
