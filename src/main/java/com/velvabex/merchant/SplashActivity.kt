/*
 * Decides where the app goes after launch. Any launch extras are first rebroadcast, then a stored
 * login sends the user to MainActivity or LoginActivity. A stored login is checked asynchronously
 * before it is trusted. Every startActivity is followed by finish(), so the splash screen never
 * stays on the back stack.
 */
package com.velvabex.merchant

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velvabex.merchant.business.UserBusinessService
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.page.login.LoginActivity

class SplashActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.page_splash)

        UIHelper.hideStatusBar(this)

        val extras = intent?.extras
        var notificationData: String? = null
        // Any launch extra makes this true, not only a "data" one; if that key is absent, the
        // broadcast still goes out with a null data value.
        if (extras != null) {
            notificationData = extras.getString("data")
            val broadcastIntent = Intent("remote_msg_broadcast")
            broadcastIntent.putExtra("title", "title")
            broadcastIntent.putExtra("body", "body")
            broadcastIntent.putExtra("data", notificationData)
            this.sendBroadcast(broadcastIntent)
        }
        if (AuthHelper.hasUserLogin(this)) {
            println("has user login")
            UserBusinessService.isCurrentLoginCorrect(this) { correct ->
                if (correct) {
                    val mainIntent = Intent(this, MainActivity::class.java)
                    // Only MainActivity receives the payload, and only after the login check
                    // passes; a failed check logs the user out and drops it.
                    notificationData?.let { mainIntent.putExtra("notificationData", it) }
                    startActivity(mainIntent)
                    finish()
                } else {
                    AuthHelper.setUserLogout(this)
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }
        } else {
            println("no user login")
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

    }

}
