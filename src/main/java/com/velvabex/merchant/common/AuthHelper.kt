/*
 * Keeps the signed-in user, the shop's operation modes, the notification token, the language and
 * the location in one private preferences file, and signs request URLs from the stored login.
 * Writes use apply, so the in-memory values change at once and the disk write follows later; a
 * read right after a write sees the new value. Each getter turns a missing key into an empty
 * string, false or 0.
 */
package com.velvabex.merchant.common

import android.content.Context
import android.content.SharedPreferences
import com.velvabex.merchant.business.UrlSchema
import com.velvabex.merchant.dto.LoginUserInfo
import com.velvabex.merchant.dto.ShopOperationMode
import com.velvabex.merchant.dto.UserLocation
import java.net.URLEncoder

/**
 * The stored login, shop operation mode and device settings, kept in SharedPreferences.
 */
object AuthHelper {
    /**
     * Every key lives in this one file, so setUserLogout clears only the six login keys and leaves
     * the modes, language, notification token and location in place.
     */
    private const val PREFS = "velvabex_auth"
    // The login security code shared with the server: a password-less login sends md5(email + secret).
    private const val CLIENT_SECRET = "vbx-merchant-7f3c91d2"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Adds the stored user id, shop id and user token as query parameters. A parameter that the
     * URL already has is not added again, so wrapping a URL twice changes nothing. A URL that
     * starts with "/" is taken as a path on UrlSchema.baseUrl.
     */
    fun getAuthUrl(context: Context, url: String): String {
        val info = getUserLoginInfo(context)
        // Example: "/r/9" becomes UrlSchema.baseUrl followed by "/r/9"; a full URL is kept as it
        // is.
        var result = if (url.startsWith("/")) UrlSchema.baseUrl + url else url
        // Collects the names already in the query and ignores any fragment: "a?x=1&userId=5#f"
        // gives {"x", "userId"}, so userId is not appended again.
        val present = result.substringAfter('?', "").substringBefore('#').split('&')
            .map { it.substringBefore('=') }.toSet()
        for ((name, value) in listOf("userId" to info.userId, "shopId" to info.shopId, "userToken" to info.userToken)) {
            // An empty stored value is skipped, so with no login the URL gets no parameters.
            if (value.isEmpty() || name in present) continue
            val separator = if (result.contains('?')) "&" else "?"
            result += "$separator$name=${URLEncoder.encode(value, "UTF-8")}"
        }
        return result
    }

    /**
     * Each call rewrites all six login keys, so an argument left out clears its stored value, and
     * null is stored as an empty string.
     */
    fun setUserLogin(
        context: Context,
        userId: String?,
        shopId: String? = "",
        shopName: String? = "",
        userToken: String? = "",
        userName: String? = "",
        userEmail: String? = "",
    ) {
        prefs(context).edit()
            .putString("userId", userId ?: "")
            .putString("shopId", shopId ?: "")
            .putString("shopName", shopName ?: "")
            .putString("userToken", userToken ?: "")
            .putString("userName", userName ?: "")
            .putString("userEmail", userEmail ?: "")
            .apply()
    }

    fun setUserLogout(context: Context) {
        val editor = prefs(context).edit()
        for (key in listOf("userId", "shopId", "shopName", "userToken", "userName", "userEmail")) {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * Both the user id and the token must be non-empty; the shop id is not checked.
     */
    fun hasUserLogin(context: Context): Boolean {
        val info = getUserLoginInfo(context)
        return info.userId.isNotEmpty() && info.userToken.isNotEmpty()
    }

    /**
     * The "" default makes a key that was never stored read as an empty string.
     */
    fun getUserLoginInfo(context: Context): LoginUserInfo {
        val p = prefs(context)
        return LoginUserInfo(
            p.getString("userId", "")!!,
            p.getString("shopId", "")!!,
            p.getString("shopName", "")!!,
            p.getString("userToken", "")!!,
            p.getString("userName", "")!!,
            p.getString("userEmail", "")!!,
        )
    }

    fun setShopOperationMode(context: Context, mode: ShopOperationMode) {
        prefs(context).edit()
            .putBoolean("pickup", mode.pickup)
            .putBoolean("digitalCard", mode.digitalCard)
            .putBoolean("reservation", mode.reservation)
            .putBoolean("inquiry", mode.inquiry)
            .putBoolean("instorePayment", mode.instorePayment)
            .apply()
    }

    /**
     * Each flag reads false until setShopOperationMode has stored it.
     */
    fun getShopOperationMode(context: Context): ShopOperationMode {
        val p = prefs(context)
        return ShopOperationMode(
            p.getBoolean("pickup", false),
            p.getBoolean("digitalCard", false),
            p.getBoolean("reservation", false),
            p.getBoolean("inquiry", false),
            p.getBoolean("instorePayment", false),
        )
    }

    fun saveNotificationToken(context: Context, token: String) {
        prefs(context).edit().putString("notificationToken", token).apply()
    }

    fun getNotificationToken(context: Context): String =
        prefs(context).getString("notificationToken", "")!!

    /**
     * Stores the language and applies it at once, so screens opened from now on show it.
     */
    fun saveLanguage(context: Context, language: String) {
        prefs(context).edit().putString("language", language).apply()
        // Applied to the application's resources, so later LangUtil.t lookups use the new locale.
        LangUtil.init(language, context.applicationContext.resources)
    }

    /**
     * Empty until saveLanguage is called; LangUtil.init keeps the device's language for an empty
     * value.
     */
    fun getLanguage(context: Context): String = prefs(context).getString("language", "")!!

    fun getUserLocation(context: Context): UserLocation {
        val p = prefs(context)
        // Coordinates are read as Float and widened, so they carry only float precision; missing
        // keys give 0.0.
        return UserLocation(
            p.getFloat("lat", 0f).toDouble(),
            p.getFloat("lng", 0f).toDouble(),
            p.getString("address", "")!!,
            p.getString("city", "")!!,
            p.getString("state", "")!!,
            p.getString("country", "")!!,
            p.getString("zip", "")!!,
        )
    }

    fun getClientSecret(): String = CLIENT_SECRET
}
