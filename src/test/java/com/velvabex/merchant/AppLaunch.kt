package com.velvabex.merchant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velvabex.merchant.page.login.LoginActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit
import java.io.File

/**
 * The app's start here: builds SplashActivity as the launcher does, follows each activity that a
 * screen starts, prints each screen's class and visible texts, and writes a PNG of each screen to
 * target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch {
    private var step = 1

    /**
     * The first start reaches the login page, which here plays its page's part: it posts the
     * "login" command for the first merchant user of stubs/data.json, as the page's script does.
     * The second start finds that login stored and goes through login/check-login.
     */
    @Test
    fun launch() {
        Stub.awaitServer()
        // The device's part: the media player knows the new-order sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        start()
        start()
    }

    private fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.velvabex.merchant", SplashActivity::class.java.name)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        while (true) {
            settle()
            if (activity is MainActivity) {
                // The main screen recounts every 20 s; the second count also finds the order tabs.
                ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
                settle()
            }
            show(activity, step++)
            if (activity is LoginActivity) {
                val user = Stub.user(0)
                val shop = Stub.shopOf(user)
                val login = JSONObject().put("userId", user.getInt("id")).put("shopId", shop.getString("id"))
                    .put("shopName", shop.getString("name")).put("userToken", user.getString("token"))
                shop.getJSONObject("modes").let { modes -> modes.keys().forEach { login.put(it, modes.get(it)) } }
                println("   [the login page posts: login as ${user.getString("email")}]")
                activity.webViewAbilityPromoter.postMessage(JSONObject().put("cmd", "login").put("data", login).toString())
                settle()
            }
            val next = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.packageName == activity.packageName } ?: break
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
    }

    /** Lets the main looper run what the screen posted, including server answers. */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun show(activity: Activity, step: Int) {
        val root = activity.window.decorView
        println("== screen $step: ${activity.javaClass.name}")
        texts(root).forEach { println("   $it") }
        val dir = File("target/screens").apply { mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(dir, "$step-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   [picture: ${file.path}]")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is WebView -> listOf("[web page: ${view.url}]")
        view is BottomNavigationView -> (0 until view.menu.size()).map { view.menu.getItem(it) }
            .map { item -> "[tab] ${item.title}" + (view.getBadge(item.itemId)?.let { " (badge ${it.number})" } ?: "") }
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
