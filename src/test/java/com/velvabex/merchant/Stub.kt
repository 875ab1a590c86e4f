package com.velvabex.merchant

import android.content.Context
import android.os.Looper
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.dto.ShopOperationMode
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.Socket

/**
 * What the tests share: the stub server's data file, a stored login for one of its users, and
 * waiting on the main looper for the server's answers.
 */
object Stub {
    val data: JSONObject by lazy { JSONObject(File("stubs/data.json").readText()) }

    fun user(index: Int): JSONObject = data.getJSONArray("users").getJSONObject(index)

    fun shopOf(user: JSONObject): JSONObject {
        val shops = data.getJSONArray("shops")
        return (0 until shops.length()).map { shops.getJSONObject(it) }.first { it.getInt("id") == user.getInt("shopId") }
    }

    /** Stores the login of users[index] and its shop's modes, as the login page would. */
    fun logIn(context: Context, index: Int, token: String = user(index).getString("token")) {
        val user = user(index)
        val shop = shopOf(user)
        AuthHelper.setUserLogin(context, user.getString("id"), shop.getString("id"), shop.getString("name"), token)
        val modes = shop.getJSONObject("modes")
        AuthHelper.setShopOperationMode(context, ShopOperationMode(modes.getBoolean("pickup"),
            modes.getBoolean("digitalCard"), modes.getBoolean("reservation"), modes.getBoolean("inquiry"),
            modes.getBoolean("instorePayment")))
    }

    fun awaitServer() {
        repeat(100) {
            try {
                Socket("127.0.0.1", 443).close()
                return
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        throw AssertionError("the stub server is not listening on 127.0.0.1:443")
    }

    /** Runs the main looper until condition holds (server answers arrive there). */
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }
}

/** The count badge in the custom view of tab position. */
fun com.google.android.material.tabs.TabLayout.badge(position: Int): android.widget.TextView =
    getTabAt(position)!!.customView!!.findViewById(R.id.badge)

/** This view and every view under it. */
fun android.view.View.descendants(): List<android.view.View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())
