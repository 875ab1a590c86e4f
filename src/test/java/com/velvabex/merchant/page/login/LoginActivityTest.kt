/*
 * Robolectric tests for LoginActivity and for the logout command of a web page. The page's bridge
 * messages are sent straight to webViewAbilityPromoter. login stores the user, the shop and the
 * shop modes through AuthHelper and opens MainActivity. A Google sign-in is finished by feeding a
 * built account back as the activity result, and its outcome is read from the scripts that
 * RecordingWebViewShadow recorded. logout clears the stored login and restarts LoginActivity in a
 * cleared task.
 */
package com.velvabex.merchant.page.login

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.velvabex.merchant.MainActivity
import com.velvabex.merchant.RecordingWebViewShadow
import com.velvabex.merchant.Stub
import com.velvabex.merchant.common.AuthHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theLoginCommandStoresUserShopAndModesAndOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("https://merchant.shop.example/login", shadowOf(login.webview).lastLoadedUrl)
        login.webViewAbilityPromoter.postMessage(JSONObject().put("cmd", "login").put("data", JSONObject()
            .put("userId", 101).put("shopId", "1").put("shopName", "Corner Cafe").put("userToken", "tok-ada-101")
            .put("pickup", true).put("reservation", true)).toString())

        val info = AuthHelper.getUserLoginInfo(app)
        assertEquals(listOf("101", "1", "Corner Cafe", "tok-ada-101"), listOf(info.userId, info.shopId, info.shopName, info.userToken))
        val mode = AuthHelper.getShopOperationMode(app)
        // digitalCard, inquiry and instorePayment were not sent, so they are expected to be false.
        assertEquals(listOf(true, false, true, false, false),
            listOf(mode.pickup, mode.digitalCard, mode.reservation, mode.inquiry, mode.instorePayment))
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(login.isFinishing)
    }

    /** Google's sign-in screen's part: the account it returns, with an ID token for email. */
    private fun signInWithGoogle(email: String): String {
        Stub.awaitServer()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.webViewAbilityPromoter.postMessage("""{"cmd":"sign_in_with_google","data":{}}""")
        var screen: ShadowActivity.IntentForResult? = null
        // The sign-in screen starts asynchronously, so the test waits for the result request; it
        // must use request code 9001.
        Stub.waitFor { screen = shadowOf(login).nextStartedActivityForResult; screen != null }
        assertEquals(9001, screen!!.requestCode)
        // The claims become the middle segment of a dot-separated token, encoded as URL-safe
        // Base64 with no padding or line breaks.
        val claims = Base64.encodeToString("""{"email":"$email","name":"A Merchant"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val account = GoogleSignInAccount.zaa("1", "eyJhbGciOiJSUzI1NiJ9.$claims.sig", email, "A Merchant", null, null, null, 4102444800L, "obfuscated", emptySet())
        val scripts = Shadow.extract<RecordingWebViewShadow>(login.webview).scripts
        // Clearing the recorded scripts leaves only what the result causes, so single() fails if
        // more than one script follows.
        scripts.clear()
        shadowOf(login).receiveResult(screen!!.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        Stub.waitFor { scripts.any { it.startsWith("from_app_on_login_") } }
        return scripts.single()
    }

    @Test
    fun googleSignInLogsAKnownMerchantInAndRefusesAnUnknownEmail() {
        val email = "ada@cornercafe.example"
        // The expected third argument is the MD5 of the email joined with the client secret,
        // written as two lowercase hex digits per byte: 32 characters.
        val md5 = MessageDigest.getInstance("MD5").digest((email + AuthHelper.getClientSecret()).toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals("from_app_on_login_success(`101`, `$email`, `$md5`);", signInWithGoogle(email))
        // An email that is not known gets a failure call with no arguments; each call builds a new
        // LoginActivity.
        assertEquals("from_app_on_login_failed();", signInWithGoogle("nobody@else.example"))
    }

    @Test
    fun theLogoutCommandClearsTheLoginAndOpensLogin() {
        Stub.logIn(app, 0)
        val page = Robolectric.buildActivity(com.velvabex.merchant.ui.webview.WebViewActivity::class.java,
            Intent().putExtra("url", "https://merchant.shop.example/my")).setup().get()
        // The command arrives wrapped in a JSON array and must still be handled.
        page.webViewAbilityPromoter.postMessage("""[{"cmd":"logout","data":{}}]""")

        assertFalse(AuthHelper.hasUserLogin(app))
        val next = shadowOf(page).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set so that no earlier screen stays in the back stack
        // once logged out.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(page.isFinishing)
    }
}
