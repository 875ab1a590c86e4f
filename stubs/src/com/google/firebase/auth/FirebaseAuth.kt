// Sign-in stand-in for Firebase Auth, which is not served here: it signs in with a Google ID
// token by reading the user's email and name from the token's claims. No server is asked.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser(val email: String?, val displayName: String?)

class AuthResult

class AuthCredential(val idToken: String)

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken ?: "")
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /** A completed task: the user from the token's claims, or a failure for a malformed token. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        return try {
            val payload = credential.idToken.split(".")[1]
            val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            val user = FirebaseUser(claims.getString("email"), claims.optString("name", null))
            currentUser = user
            Tasks.forResult(AuthResult())
        } catch (e: Exception) {
            Tasks.forException(IllegalArgumentException("malformed Google ID token", e))
        }
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}
