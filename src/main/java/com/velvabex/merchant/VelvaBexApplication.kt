/*
 * Sets up process-wide services once when the app process starts: activity lifecycle tracking,
 * Firebase messaging with a topic subscription, the UI language, and clearing of stored media
 * folders.
 */
package com.velvabex.merchant

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.LangUtil
import com.velvabex.merchant.message.AppLifecycleHandler
import java.io.File

class VelvaBexApplication: Application() {

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(AppLifecycleHandler)
        // Robolectric starts no content providers, so FirebaseInitProvider never runs there; on a
        // device this finds the app already made.
        FirebaseApp.initializeApp(this)

        // The token arrives asynchronously. On failure nothing is saved, and on success the
        // non-null assertion throws if the result is null.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                println("Fetching FCM registration token failed")
                return@addOnCompleteListener
            }
            val token = task.result
            println("get token")
            AuthHelper.saveNotificationToken(this, token!!)
        }
        FirebaseMessaging.getInstance().subscribeToTopic("merchant")

        val lang = AuthHelper.getLanguage(this)
        LangUtil.init(lang, this.getResources())

        // Everything under files/videos and files/images is deleted on each process start, so
        // files kept there never outlive the process.
        val videoFileStore = File(filesDir, "videos")
        val imageFileStore = File(filesDir, "images")
        videoFileStore.deleteRecursively()
        imageFileStore.deleteRecursively()
    }

}
