/*
 * Checks where SplashActivity goes next. With no stored login it opens the login page and
 * finishes. With a valid login it refreshes the shop modes from the server and opens the main
 * screen, forwarding the notification extra both as an intent extra and as a broadcast. With a
 * login the server refuses, it clears the login and opens the login page. Each test builds the
 * splash and polls the looper until the splash has started an activity, because the choice waits
 * on the server's answer.
 */
package com.velvabex.merchant

import android.content.Intent
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.dto.ShopOperationMode
import com.velvabex.merchant.page.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() = Stub.awaitServer()

    /**
     * Returns the splash and the first intent it started. shadowOf(...).nextStartedActivity
     * removes that intent from the queue, so each call sees a newer one.
     */
    private fun splashNext(extras: Intent = Intent()): Pair<SplashActivity, Intent> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, extras).setup().get()
        var next: Intent? = null
        Stub.waitFor { next = shadowOf(splash).nextStartedActivity; next != null }
        return splash to next!!
    }

    @Test
    fun withNoStoredLoginTheSplashOpensLogin() {
        val (splash, next) = splashNext()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aValidStoredLoginOpensMainWithTheModesAndTheNotificationData() {
        // Stores modes that enable every option, so the server's answer is seen to replace them.
        Stub.logIn(app, 1)
        AuthHelper.setShopOperationMode(app, ShopOperationMode(true, true, true, true, true))
        val (_, next) = splashNext(Intent().putExtra("data", "{\"cmd\":\"my_page\",\"data\":{}}"))
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The notification JSON passed as "data" reaches the main screen unchanged as
        // "notificationData".
        assertEquals("{\"cmd\":\"my_page\",\"data\":{}}", next.getStringExtra("notificationData"))
        // The server's answer replaced the modes stored before: shop 2 has no pickup.
        val mode = AuthHelper.getShopOperationMode(app)
        assertFalse(mode.pickup)
        assertTrue(mode.reservation)
        // single() also checks that exactly one "remote_msg_broadcast" was sent.
        val rebroadcast = shadowOf(app).broadcastIntents.single { it.action == "remote_msg_broadcast" }
        assertEquals("{\"cmd\":\"my_page\",\"data\":{}}", rebroadcast.getStringExtra("data"))
    }

    @Test
    fun aRefusedLoginIsClearedAndOpensLogin() {
        // Uses user 0's ids with a token the stub server does not accept.
        Stub.logIn(app, 0, token = "not-the-token")
        val (_, next) = splashNext()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The refused login is expected to be removed from storage, not just skipped.
        assertFalse(AuthHelper.hasUserLogin(app))
    }
}
