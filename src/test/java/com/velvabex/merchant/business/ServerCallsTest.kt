/*
 * Calls each business service against the stub server as stored user 1 and checks the results:
 * shop info and items, the cart, counts and a payment, location and token updates, registration
 * and logout. The tests also cover how MenuItemPrice parses JSON. Most answers come through
 * handlers, so answer() turns a handler into a return value by polling the main looper. Calls
 * whose handlers report nothing are checked through the server replies BaseBusiness prints,
 * captured by printed().
 */
package com.velvabex.merchant.business

import android.app.Activity
import android.os.Looper
import com.velvabex.merchant.Stub
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.dto.MenuItemPrice
import com.velvabex.merchant.dto.UserLocation
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Each server call of the app against the stub server, its result read back. */
@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    /**
     * A plain Activity built per test serves as the context every service call needs.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        Stub.awaitServer()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Stub.logIn(activity, 1)
    }

    /** Runs call, whose handler hands its answer to the given function, and waits for it. */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        // Unit marks "not answered yet", so a handler that passes null or false still ends the
        // wait.
        var result: Any? = Unit
        call { result = it }
        Stub.waitFor { result != Unit }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** What the app printed while block ran (BaseBusiness prints each server reply). */
    private fun printed(block: () -> Unit): String {
        // Redirects System.out only while block runs, and restores it even if block throws.
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        try { block() } finally { System.setOut(saved) }
        return out.toString()
    }

    @Test
    fun shopInfoItemsAndFeaturedItems() {
        val shop = answer { done -> ShopBusinessService.getShopInfo(activity, 1, done) }
        assertEquals(listOf("Corner Cafe", "12 Market St", "open"), listOf(shop.name, shop.address, shop.operationStatus))
        // Shop 1 offers pickup, so it is not reservation-only.
        assertTrue(shop.providePickup && !shop.shopOnlyProvideReservation())
        val (items, categories) = answer { done -> ShopBusinessService.getShopItems(activity, 1) { i, c -> done(i to c) } }
        assertEquals(listOf("Latte", "Croissant", "Gift Card 25"), items.map { it.name })
        // Pairs each category name with its isHot flag.
        assertEquals(listOf("Coffee" to true, "Pastries" to false), categories.map { it.name to it.isHot })
        val featured = answer { done -> ShopBusinessService.getShopFeaturedItems(activity, 1, done) }
        assertEquals(listOf(11, 13), featured.map { it.id })
    }

    @Test
    fun theCartAddsUpWhatIsAdded() {
        // Adding two of item 11 brings the cart total to "9.00". Item 99 does not exist, and the
        // reply is "0".
        assertEquals("9.00", answer { done -> CartBusinessService.addToCart(activity, 1, 11, 2, done) })
        assertEquals("0", answer { done -> CartBusinessService.addToCart(activity, 1, 99, 1, done) })
        // The cart holds only item 11 with quantity 2; the failed add left nothing.
        val (amount, cart) = answer { done -> CartBusinessService.updateCart(activity, 1) { a, c -> done(a to c) } }
        assertEquals("9.00", amount)
        assertEquals(listOf(11 to 2), cart.map { it.itemId to it.quantity })
    }

    @Test
    fun refusedShopAndCartCallsSkipTheirCallbacksWithoutCrashing() {
        // A token the server refuses makes every call below fail.
        Stub.logIn(activity, 1, "expired")
        val crashes = mutableListOf<Throwable>()
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from any thread, so a crash in a background callback fails
        // the assertion instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        var called = false
        try {
            ShopBusinessService.getShopInfo(activity, 1) { called = true }
            ShopBusinessService.getShopItems(activity, 1) { _, _ -> called = true }
            ShopBusinessService.getShopFeaturedItems(activity, 1) { called = true }
            CartBusinessService.updateCart(activity, 1) { _, _ -> called = true }
            // These handlers are expected never to run, so there is nothing to wait for. The test
            // sleeps, then drains whatever was posted to the main looper.
            Thread.sleep(1500)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
        assertEquals(emptyList<Throwable>() to false, crashes to called)
    }

    @Test
    fun countsAndAPaymentThatMarksTheOrderPaid() {
        // User 1 has 2 unconfirmed reservations and no paid orders yet.
        assertEquals(2, answer<Int> { done -> ReservationBusinessService.getUnconfirmedReservationCount(activity, done) })
        assertEquals(0, answer<Int> { done -> OrderBusinessService.getPaidOrderCount(activity, done) })
        PaymentBusinessService.updatePaymentStatus(activity, "6001")
        // Issues a fresh count request on each poll until marking order 6001 paid is counted. The
        // inner answer() also idles the looper.
        Stub.waitFor { answer { done -> OrderBusinessService.getPaidOrderCount(activity, done) } == 1 }
    }

    @Test
    fun locationAndNotificationTokenReachTheServer() {
        AuthHelper.saveNotificationToken(activity, "fcm-202")
        val replies = printed {
            UserBusinessService.updateLocation(activity, UserLocation(37.5, -122.25, "3 Pier Rd", "SF", "CA", "US", "94105"))
            UserBusinessService.updateNotificationToken(activity)
            Thread.sleep(1500)
        }
        // updateLocation and updateNotificationToken have no callbacks, so the echoed request
        // bodies in the printed replies are checked instead. The message argument shows the
        // captured output on failure.
        assertTrue(replies, replies.contains(""""location":{"lat":37.5,"lng":-122.25,"address":"3 Pier Rd""""))
        assertTrue(replies, replies.contains("""{"code":0,"data":{"token":"fcm-202"}}"""))
    }

    @Test
    fun registerStoresTheNewUserAndLogoutChecksTheToken() {
        // The timestamp makes the email unique, so reruns against the same server do not hit
        // "already registered".
        val email = "new-${System.nanoTime()}@shop.example"
        assertEquals(true to "", answer { done -> UserBusinessService.registerNewUser(activity, "Cleo", email) { ok, msg -> done(ok to msg) } })
        val info = AuthHelper.getUserLoginInfo(activity)
        // A new user has no shop, so shopId is stored as "".
        assertEquals(listOf("", "Cleo", email), listOf(info.shopId, info.userName, info.userEmail))
        assertTrue(info.userToken.length > 8)
        assertEquals(false to "email already registered",
            answer { done -> UserBusinessService.registerNewUser(activity, "Cleo", email) { ok, msg -> done(ok to msg) } })

        // Logout with a wrong token reports false; with the stored token it reports true.
        assertEquals(false, answer { done -> UserBusinessService.logout(activity, info.userId, "", "wrong", "", done) })
        assertEquals(true, answer { done -> UserBusinessService.logout(activity, info.userId, "", info.userToken, "", done) })
    }

    @Test
    fun menuItemPriceSelectsTheDefaultsAndNeedsEveryKey() {
        val price = MenuItemPrice()
        price.loadFromJson("""{"title":"Latte","price":4.5,"addons":[{"title":"Milk","type":"single","mandatory":true,
            "options":[{"title":"Whole","price":0,"default":true},{"title":"Oat","price":0.5}]}]}""")
        assertEquals(listOf(true, false), price.addons[0].options!!.map { it.selected })
        assertEquals(4.5f, price.price)
        // A missing "price" key makes loadFromJson throw a JSONException.
        assertThrows(JSONException::class.java) { price.loadFromJson("""{"title":"Latte","addons":[]}""") }
    }
}
