/*
 * Checks AuthHelper.getAuthUrl. It appends the stored userId, shopId and userToken as query
 * parameters, using "?" or "&" as the URL needs. It skips any parameter already present and
 * resolves a path that starts with "/" against the merchant base URL.
 */
package com.velvabex.merchant.common

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun login() {
        // The space in the token shows form encoding: "tok en" becomes "tok+en".
        AuthHelper.setUserLogin(context, "7", "3", "Corner Cafe", "tok en")
    }

    @Test
    fun addsTheLoginWithTheRightSeparator() {
        assertEquals("https://a.example/p?userId=7&shopId=3&userToken=tok+en",
            AuthHelper.getAuthUrl(context, "https://a.example/p"))
        assertEquals("https://a.example/p?x=1&userId=7&shopId=3&userToken=tok+en",
            AuthHelper.getAuthUrl(context, "https://a.example/p?x=1"))
    }

    @Test
    fun aParameterAlreadyPresentIsNotAddedAgain() {
        val once = AuthHelper.getAuthUrl(context, "https://a.example/p?shopId=9")
        // The existing shopId=9 is kept and the stored shopId 3 is not added. Running the result
        // through again changes nothing.
        assertEquals("https://a.example/p?shopId=9&userId=7&userToken=tok+en", once)
        assertEquals(once, AuthHelper.getAuthUrl(context, once))
    }

    @Test
    fun aRelativePathGoesOnTheBaseUrl() {
        assertEquals("https://merchant.shop.example/order?userId=7&shopId=3&userToken=tok+en",
            AuthHelper.getAuthUrl(context, "/order"))
    }
}
