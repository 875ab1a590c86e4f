/*
 * Robolectric tests for VelvaBexMessagingService and for how an open WebViewActivity reacts to the
 * broadcasts it sends. Every incoming message is rebroadcast as "remote_msg_broadcast" with its
 * raw data string, and only a "notification" message also posts a notification whose tap intent
 * opens MainActivity. The second test sends that broadcast itself and checks three outcomes on the
 * page: a reload, a page id saved in shared preferences, or a script call that carries the data.
 */
package com.velvabex.merchant.message

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.google.firebase.messaging.RemoteMessage
import com.velvabex.merchant.MainActivity
import com.velvabex.merchant.ui.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same raw JSON is expected back unchanged in both broadcasts and in the notification's
     * intent extra.
     */
    private val data = """{"cmd":"order_detail_page","data":{"orderId":"5001"}}"""

    /**
     * Each call creates a fresh service and hands it a RemoteMessage built from a bundle holding a
     * notification title and body plus the app's own "type" and "data" keys.
     */
    private fun receive(type: String) = Robolectric.buildService(VelvaBexMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "New order"); putString("gcm.n.body", "#5001")
            putString("type", type); putString("data", data)
        }))

    @Test
    fun aMessageIsRebroadcastAndANotificationOpensMainWithItsData() {
        receive("silent")
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A silent message must post nothing; this is checked before the second message arrives.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        receive("notification")
        val broadcasts = shadowOf(app).broadcastIntents.filter { it.action == "remote_msg_broadcast" }
        // Both messages are rebroadcast, the silent one included, so the list holds two equal
        // entries.
        assertEquals(listOf(data, data), broadcasts.map { it.getStringExtra("data") })
        assertEquals("New order", broadcasts[0].getStringExtra("title"))
        assertEquals(app.packageName, broadcasts[0].`package`)

        val notification = shadowOf(nm).allNotifications.single()
        assertEquals("New order", shadowOf(notification).contentTitle)
        // The last saved intent is the one the notification's PendingIntent would start when
        // tapped.
        val open = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(data, open.getStringExtra("notificationData"))
    }

    @Test
    fun anOpenPageReloadsRemembersOrReceivesWhatIsBroadcast() {
        val page = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent().putExtra("url", "https://merchant.shop.example/order/list")).setup().get()
        fun broadcast(msg: String) {
            app.sendBroadcast(Intent("remote_msg_broadcast").putExtra("data", msg))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Only the pageId matching the open page's path reloads it. The other id is saved for
        // later; org.json escapes '/' as "\/", which explains the stored form.
        broadcast("""[{"cmd":"page_need_refresh","data":{"pageId":"/order/list"}},{"cmd":"page_need_refresh","data":{"pageId":"/card"}}]""")
        assertEquals(1, shadowOf(page.webview).reloadInvocations)
        assertEquals("""["\/card"]""", app.getSharedPreferences("velvabex", Context.MODE_PRIVATE).getString("refresh_page_ids", ""))

        broadcast("""{"cmd":"msg_to_webview","data":{"text":"hi"}}""")
        val js = shadowOf(page.webview).lastEvaluatedJavascript
        // The page receives the data Base64-encoded between backticks in a
        // from_app_on_received_notification call; the regex pulls out that text so it can be
        // decoded back to the original object.
        val sent = Regex("from_app_on_received_notification\\(`([^`]*)`\\);").find(js)!!.groupValues[1]
        assertEquals("hi", JSONObject(String(Base64.decode(sent, Base64.DEFAULT))).getString("text"))
    }
}
