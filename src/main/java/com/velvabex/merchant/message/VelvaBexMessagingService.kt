/*
 * Receives Firebase Cloud Messaging events for the app. Every incoming message is rebroadcast
 * inside the app package under the action remote_msg_broadcast, carrying the title, the body and
 * the payload's "data" string for in-app receivers. Messages whose type is "notification" also
 * post a system notification, which opens MainActivity with the same fields as extras. A refreshed
 * token is only printed.
 */
package com.velvabex.merchant.message

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velvabex.merchant.MainActivity
import com.velvabex.merchant.R

class VelvaBexMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        println("Refreshed token: $token")
        super.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        println("onMessageReceived: ${message.notification}")
        println("onMessageReceived: ${message.data}")

        processMessage(message)
    }

    private fun processMessage(message: RemoteMessage) {
        // Data-only messages have no notification part, so title and body fall back to empty
        // strings.
        val notificationTitle = message.notification?.title ?: ""
        val notificationBody = message.notification?.body ?: ""

        val data = message.data
        val type = data["type"]

        val intent = Intent("remote_msg_broadcast")
        // Limiting the broadcast to this package keeps receivers in other apps from getting it.
        intent.setPackage(packageName)
        intent.putExtra("title", notificationTitle)
        intent.putExtra("body", notificationBody)

        // If the map is non-empty but has no "data" key, the extra is null, and receivers that
        // check for null skip the message.
        if(data.isNotEmpty()){
            intent.putExtra("data", data["data"])
        }else{
            intent.putExtra("data", "")
        }
        sendBroadcast(intent)

        if(type == "notification"){
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists changes nothing, so repeating this for every
            // message only registers it once.
            val channel = NotificationChannel("merchant", "merchant", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)

            val resultIntent = Intent(this, MainActivity::class.java)
            // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and clears
            // whatever that task held.
            resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            resultIntent.putExtra("notificationTitle", notificationTitle)
            resultIntent.putExtra("notificationBody", notificationBody)
            if(data.isNotEmpty()){
                resultIntent.putExtra("notificationData", data["data"])
            }else{
                resultIntent.putExtra("notificationData", "")
            }
            val resultPendingIntent = TaskStackBuilder.create(this).run{
                addNextIntentWithParentStack(resultIntent)
                // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and overwrites its
                // extras, so tapping the notification delivers the latest message's data; apps
                // targeting Android 12 or later must give IMMUTABLE or MUTABLE.
                getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            println("pendingIntent: $resultPendingIntent")

            val builder = NotificationCompat.Builder(this, "merchant")
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setSmallIcon(R.mipmap.android_notification)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)

            // The fixed id 0 makes each new notification replace the previous one instead of
            // adding another.
            notificationManager.notify(0, builder.build())
        }
    }
}
