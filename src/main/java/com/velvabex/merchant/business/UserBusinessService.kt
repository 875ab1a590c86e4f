/*
 * Sends merchant user account requests (location, push token, login check, registration, logout
 * and password-less login), each by building a string map body and passing it with an
 * authenticated URL from AuthHelper to postJson. Replies arrive through postJson's callback, whose
 * first argument these methods treat as an error flag. Some calls ignore the reply; others turn it
 * into a simple value for a caller-supplied uiUpdate lambda. Login state is read from and written
 * to AuthHelper, so registerNewUser and isCurrentLoginCorrect change what later calls send.
 */
package com.velvabex.merchant.business

import android.app.Activity
import android.content.Context
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.dto.ShopOperationMode
import com.velvabex.merchant.dto.UserLocation
import java.security.MessageDigest

class UserBusinessService: BaseBusiness(){

    /**
     * All operations live in the companion, so callers invoke them on the class without creating
     * an instance.
     */
    companion object {
        private const val baseUrl = "https://merchant.shop.example"

        /**
         * Coordinates are sent as strings via toString and the address fields as they are; the
         * empty callback means the reply is never checked.
         */
        fun updateLocation(context: Activity, userLocation: UserLocation) {
            val body = mapOf(
                "lat" to userLocation.lat.toString(),
                "lng" to userLocation.lng.toString(),
                "address" to userLocation.address,
                "city" to userLocation.city,
                "state" to userLocation.state,
                "country" to userLocation.country,
                "zip" to userLocation.zip,
            )

            postJson(
                context,
                AuthHelper.getAuthUrl(context, UrlSchema.updateLocation),
                body
            ) { _, _ , _ ->

            }
        }

        /**
         * The token, userId and shopId are read from AuthHelper at call time, so the request
         * carries whatever login is stored at that moment; the reply is ignored.
         */
        fun updateNotificationToken(context: Activity){
            val notificationToken = AuthHelper.getNotificationToken(context)
            val userId = AuthHelper.getUserLoginInfo(context).userId
            val shopId = AuthHelper.getUserLoginInfo(context).shopId

            val body = mapOf(
                "token" to notificationToken,
                "type" to "2",
                "userId" to userId,
                "shopId" to shopId
            )

            postJson(
                context,
                AuthHelper.getAuthUrl(context, UrlSchema.updateNotificationToken),
                body
            ) { result, errorMsg, json ->

            }
        }

        /**
         * uiUpdate gets true only when the request succeeds and the reply has loginResult true; a
         * reported error, a null reply or loginResult false all give false. A missing userToken is
         * sent as an empty string.
         */
        fun isCurrentLoginCorrect(context: Activity, uiUpdate: (Boolean) -> Unit){
            val userLoginInfo = AuthHelper.getUserLoginInfo(context)

            val url = AuthHelper.getAuthUrl(context, UrlSchema.checkLogin)
            val body = mapOf(
                "userId" to userLoginInfo.userId.toString(),
                "userToken" to (userLoginInfo.userToken ?: "")
            )

            postJson(context, url, body) { error, errorMsg, json ->
                if (error) {
                    uiUpdate.invoke(false)
                    return@postJson
                }

                if (json?.getBoolean("loginResult") == true) {
                    // 提取所有权限标志并存储
                    val pickup = json.optBoolean("pickup", false)
                    val digitalCard = json.optBoolean("digitalCard", false)
                    val reservation = json.optBoolean("reservation", false)
                    val inquiry = json.optBoolean("inquiry", false)
                    val instorePayment = json.optBoolean("instorePayment", false)

                    // Any flag absent from the reply becomes false through optBoolean. The mode is
                    // stored before uiUpdate(true) runs, so the caller finds it already saved.
                    val operationMode = ShopOperationMode(
                        pickup = pickup,
                        digitalCard = digitalCard,
                        reservation = reservation,
                        inquiry = inquiry,
                        instorePayment = instorePayment
                    )
                    AuthHelper.setShopOperationMode(context, operationMode)
                    uiUpdate.invoke(true)
                } else {
                    uiUpdate.invoke(false)
                }
            }
        }

        fun registerNewUser(context: Activity, name: String, email: String, uiUpdate: (Boolean, String) -> Unit){
            val registerUrl = AuthHelper.getAuthUrl(context, UrlSchema.registerNewUser)
            val notificationToken = AuthHelper.getNotificationToken(context)
            val bodyParams = mapOf(
                "name" to name,
                "email" to email,
                "notificationToken" to notificationToken,
                "notificationType" to "2",
                "appleIdentifier" to ""
            )

            // On error the server message goes to uiUpdate. On success the four reply fields are
            // stored as the logged-in user before uiUpdate(true, "") fires, so the UI sees the new
            // login. A null reply stores null values.
            postJson(context, registerUrl, bodyParams) { error, errorMsg, json ->
                if (error) {
                    uiUpdate.invoke(false, errorMsg)
                } else {
                    val userId = json?.getString("userId")
                    val userToken = json?.getString("userToken")
                    val userName = json?.getString("userName")
                    val userEmail = json?.getString("userEmail")

                    AuthHelper.setUserLogin(context, userId = userId, userToken = userToken, userName = userName, userEmail = userEmail)
                    uiUpdate.invoke(true, "")
                }
            }
        }

        /**
         * Takes every identifier as an argument instead of reading AuthHelper. uiUpdate learns
         * only whether postJson reported an error, and the reply body is unused.
         */
        fun logout(context: Context, userId: String, shopId: String, userToken: String, notificationToken: String, uiUpdate: (Boolean) -> Unit){
            val logoutUrl = AuthHelper.getAuthUrl(context, UrlSchema.logout)
            val body = mapOf(
                "userId" to userId,
                "shopId" to shopId,
                "userToken" to userToken,
                "notificationToken" to notificationToken,
                "type" to "2"

            )
            postJson(context, logoutUrl, body) { isError, errorMsg, json ->
                if (isError) {
                    uiUpdate.invoke(false)
                } else {
                    uiUpdate.invoke(true)
                }
            }
        }

        fun loginUserWithoutPassword(context: Context, email: String, uiUpdate: (Int, String) -> Unit) {
            // 安全码: email + clientSecret 的 MD5
            val clientSecret = AuthHelper.getClientSecret()
            val combined = email + clientSecret
            val md = MessageDigest.getInstance("MD5")
            // Each digest byte becomes two lowercase hex digits, for example byte -1 gives "ff"
            // and byte 10 gives "0a", so the 16-byte MD5 digest yields a 32-character code.
            val securityCode = md.digest(combined.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

            val loginUrl = AuthHelper.getAuthUrl(context, UrlSchema.loginUserWithoutPassword)
            val bodyParams = mapOf(
                "email" to email,
                "securityCode" to securityCode
            )

            // On failure uiUpdate gets 0 plus the error message. On success it gets
            // merchantUserId, or 0 when that field or the whole reply is missing, with an empty
            // message.
            postJson(context, loginUrl, bodyParams) { error, errorMsg, json ->
                if(error){
                    uiUpdate.invoke(0, errorMsg)
                }else{
                    val merchantUserId = json?.optInt("merchantUserId", 0)
                    uiUpdate.invoke(merchantUserId ?: 0, "")
                }
            }
        }
    }
}
