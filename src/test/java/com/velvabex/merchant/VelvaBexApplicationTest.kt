package com.velvabex.merchant

import android.content.Context
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.LangUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VelvaBexApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as VelvaBexApplication

    /** Firebase's part: a token it has already issued to this app version, kept in its store. */
    private fun firebaseHasToken(token: String) {
        // Firebase keeps its app and store in statics, made with the first test's context.
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        val context = FirebaseApp.getInstance().applicationContext
        File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*",
                JSONObject().put("token", token).put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString())
            .commit()
    }

    @Test
    fun startStoresTheTokenFirebaseGivesAndKeepsTheOldOneWhenItFails() {
        AuthHelper.saveNotificationToken(app, "old-token")
        app.onCreate()
        // Here Firebase fails (no Google Play services to issue a token); a request of our own
        // joins the app's and ends with it.
        val request = FirebaseMessaging.getInstance().token
        Stub.waitFor { request.isComplete }
        assertFalse(request.isSuccessful)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("old-token", AuthHelper.getNotificationToken(app))

        firebaseHasToken("fcm-new-token")
        app.onCreate()
        Stub.waitFor { AuthHelper.getNotificationToken(app) == "fcm-new-token" }
    }

    @Test
    fun startAppliesTheStoredLanguageAndEmptiesTheMediaFolders() {
        File(app.filesDir, "images").apply { mkdirs() }.resolve("a.jpg").writeText("x")
        File(app.filesDir, "videos").apply { mkdirs() }.resolve("b.mp4").writeText("y")
        AuthHelper.saveLanguage(app, "zh")
        LangUtil.init("en", app.resources)
        assertEquals("Order", LangUtil.t("tab_order"))

        app.onCreate()

        assertEquals("订单", LangUtil.t("tab_order"))
        assertFalse(File(app.filesDir, "images").exists())
        assertFalse(File(app.filesDir, "videos").exists())
    }
}
