/*
 * Runs the login web page full screen and signs the user in with Google when login is called with
 * "google". On API 28 and up it tries One Tap first and falls back to the classic Google Sign-In
 * account picker if that fails; below 28 it uses the picker directly. Both flows return through
 * onActivityResult under request code 2 or 9001. The Google ID token is then exchanged for a
 * Firebase sign-in, followed by UserBusinessService.loginUserWithoutPassword with the user's
 * email. Outcomes are reported to the page through JavaScript calls on webViewAbilityPromoter.
 */
package com.velvabex.merchant.page.login

import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.velvabex.merchant.business.UrlSchema
import com.velvabex.merchant.business.UserBusinessService
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.popup.PopupType
import com.velvabex.merchant.ui.webview.WebViewActivity
import java.security.MessageDigest

class LoginActivity : WebViewActivity() {

    private lateinit var oneTapClient: SignInClient
    private lateinit var signInRequest: BeginSignInRequest
    private lateinit var auth: FirebaseAuth

    private val googleSignInClientId = "YOUR_GOOGLE_SIGN_IN_CLIENT_ID"
    /**
     * These are the names of the page's JavaScript callbacks: the failure callback is called with
     * no arguments, and the success callback with the login result, the email and a hash.
     */
    private val jsFunctionNameForLoginSuccess = "from_app_on_login_success"
    private val jsFunctionNameForLoginFailed = "from_app_on_login_failed"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The URL, the title and fullScreen are set before super.onCreate, so they already hold
        // login values when the base activity starts.
        url = AuthHelper.getAuthUrl(this, UrlSchema.login)
        setTitle("Login")
        fullScreen = true
        super.onCreate(savedInstanceState)

        // These lateinit fields are first assigned here, so the sign-in methods and
        // onActivityResult need onCreate to have run.
        oneTapClient = Identity.getSignInClient(this)
        auth = FirebaseAuth.getInstance()

        UIHelper.hideStatusBar(this)
    }

    fun login(type: String) {
        // Any type other than "google" does nothing; VERSION_CODES.P is API 28.
        if(type == "google"){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                googleSignInForHigherAndroidVersion()
            }else{
                googleSignInForLowerAndroidVersion()
            }
        }
    }

    private fun googleSignInForLowerAndroidVersion(){
        try {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(googleSignInClientId)
                .requestEmail()
                .build()
            val googleSignInClient = GoogleSignIn.getClient(this, gso)
            val signInIntent = googleSignInClient.signInIntent
            // Request code 9001 routes the picker result to the second branch of onActivityResult.
            startActivityForResult(signInIntent, 9001)
        } catch (e: Exception) {
            UIHelper.showBottomPopupMsg(this, "Sign in failed 22: ${e.message}", PopupType.ERROR)
            println("sign in failed 22: ${e.message}")
        }
    }

    /**
     * Builds a One Tap request that does not filter to previously authorized accounts and may
     * auto-select a single credential, then launches the returned intent sender under request code
     * 2.
     */
    private fun googleSignInForHigherAndroidVersion(){
        // One Tap sign-in request for a Google ID token
        signInRequest = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(googleSignInClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .setAutoSelectEnabled(true)
            .build()
        val task = oneTapClient.beginSignIn(signInRequest)
        task.addOnSuccessListener {
            try {
                startIntentSenderForResult(it.pendingIntent.intentSender, 2, null, 0, 0, 0, null)
            }catch (e: IntentSender.SendIntentException){
                println("sign in failed in higher android version: ${e.message}")
                webViewAbilityPromoter.runJavaScript("${jsFunctionNameForLoginFailed}();")
                UIHelper.showBottomPopupMsg(this, "Sign in failed 11: ${e.message}", PopupType.ERROR)
            }
        }.addOnFailureListener {
            println("sign in failed in higher android version failure listener: ${it.message}")
            // The page is told of the failure before either fallback starts, so if a fallback
            // later succeeds, the success callback follows the failure one.
            webViewAbilityPromoter.runJavaScript("${jsFunctionNameForLoginFailed}();")
            // The "Cannot find a matching credential" case opens the account picker directly; any
            // other failure goes through googleSignInForLowerAndroidVersion, which builds the same
            // client inside a try. A null message makes the !! throw.
            if(it.message!!.contains("Cannot find a matching credential")){
                // Google Sign-In 설정 옵션
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(googleSignInClientId)
                    .requestEmail()
                    .build()
                val googleSignInClient = GoogleSignIn.getClient(this, gso)

                // Google 로그인 화면 띄우기 (계정 선택 창)
                val signInIntent = googleSignInClient.signInIntent
                startActivityForResult(signInIntent, 9001)
            }else {
                googleSignInForLowerAndroidVersion()
            }
        }
    }

    /**
     * Dispatches by request code; any code other than 2 or 9001 only reaches super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            try {
                // Reads the One Tap credential from the returned intent, throwing ApiException
                // when the intent holds none, for example after a cancel.
                val credential = oneTapClient.getSignInCredentialFromIntent(data)
                val idToken = credential.googleIdToken
                if (idToken != null) {
                    firebaseAuthWithGoogle(idToken)
                } else {
                    print("sign in failed 2: no id token")
                    webViewAbilityPromoter.runJavaScript("${jsFunctionNameForLoginFailed}();")
                    UIHelper.showBottomPopupMsg(this, "Sign in failed 44, Please try again", PopupType.ERROR)
                }
            } catch (e: ApiException) {
                println("sign in failed 3: ${e.message}")
                webViewAbilityPromoter.runJavaScript("${jsFunctionNameForLoginFailed}();")
                UIHelper.showBottomPopupMsg(this, "Sign in failed 55: ${e.message}", PopupType.ERROR)
            }
        }else if(requestCode == 9001){
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult rethrows a failed sign-in as ApiException, which is handled below.
                val account = task.getResult(ApiException::class.java)
                // Google ID 토큰 받기 성공
                val idToken = account.idToken
                if (idToken != null) {
                    // Firebase에 로그인할 때 이 토큰을 사용합니다.
                    firebaseAuthWithGoogle(idToken)
                } else {
                    // A missing token here notifies the page without showing a popup.
                    webViewAbilityPromoter.runJavaScript("${jsFunctionNameForLoginFailed}();")
                }
            } catch (e: ApiException) {
                println("Google sign in failed 9001: ${e.message}")
                webViewAbilityPromoter.runJavaScript("${jsFunctionNameForLoginFailed}();")
                UIHelper.showBottomPopupMsg(this, "Sign in failed: ${e.message}", PopupType.ERROR)
            }
        }
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        // Wraps the Google ID token in a Firebase credential with no access token; the completion
        // listener is scoped to this activity.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    val userEmail = user?.email
                    println("google user login email: $userEmail, user display name: ${user?.displayName}")

                    // The !! throws if the Firebase user has no email. A result of 0 counts as
                    // failure, and any other value is passed to the page as the login result.
                    UserBusinessService.loginUserWithoutPassword(this, userEmail!!){ result, message ->
                        if(result == 0){
                            UIHelper.showBottomPopupMsg(this, "Sign in failed 66: $message", PopupType.ERROR)
                            webViewAbilityPromoter.runJavaScript("${jsFunctionNameForLoginFailed}();")
                            return@loginUserWithoutPassword
                        }
                        // Appends AuthHelper.getClientSecret() to the email, hashes the UTF-8
                        // bytes with MD5, and prints each of the 16 bytes as two lowercase hex
                        // digits, giving 32 characters. For example, a byte of -1 becomes "ff" and
                        // 10 becomes "0a".
                        val emailForMD5 = userEmail + AuthHelper.getClientSecret()
                        val bytes = MessageDigest.getInstance("MD5").digest(emailForMD5.toByteArray(Charsets.UTF_8))
                        val emailMD5 = bytes.joinToString(""){ "%02x".format(it) }
                        // The result, email and hash go to the page as JavaScript template-literal
                        // arguments, in that order.
                        webViewAbilityPromoter.runJavaScript("${jsFunctionNameForLoginSuccess}(`$result`, `$userEmail`, `$emailMD5`);")
                    }
                } else {
                    println("sign in failed 1: ${task.exception}")
                    webViewAbilityPromoter.runJavaScript("${jsFunctionNameForLoginFailed}();")
                    UIHelper.showBottomPopupMsg(this, "Sign in failed 33: ${task.exception}", PopupType.ERROR)
                }
            }
    }
}
