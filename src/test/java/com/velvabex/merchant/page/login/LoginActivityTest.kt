package com.velvabex.merchant.page.login

import android.content.Intent
import com.velvabex.merchant.MainActivity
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

@RunWith(RobolectricTestRunner::class)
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
        assertEquals(listOf(true, false, true, false, false),
            listOf(mode.pickup, mode.digitalCard, mode.reservation, mode.inquiry, mode.instorePayment))
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun theLogoutCommandClearsTheLoginAndOpensLogin() {
        Stub.logIn(app, 0)
        val page = Robolectric.buildActivity(com.velvabex.merchant.ui.webview.WebViewActivity::class.java,
            Intent().putExtra("url", "https://merchant.shop.example/my")).setup().get()
        page.webViewAbilityPromoter.postMessage("""[{"cmd":"logout","data":{}}]""")

        assertFalse(AuthHelper.hasUserLogin(app))
        val next = shadowOf(page).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(page.isFinishing)
    }
}
