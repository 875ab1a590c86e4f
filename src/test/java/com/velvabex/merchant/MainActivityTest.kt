/*
 * Checks the main screen against the stub server under Robolectric: the bottom tabs built from the
 * shop's modes, count badges, the socket login and the recount it triggers, releasing the socket
 * on destroy, and the new-order sound. Each test stores a stub user's login before building the
 * activity, because the screen reads that login while it is set up. Server answers are handled on
 * the main looper, so the tests call Stub.waitFor, which idles that looper until a condition
 * holds. A create listener puts every media player the activity makes into players, in order, for
 * the sound tests to inspect.
 */
package com.velvabex.merchant

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.velvabex.merchant.business.PaymentBusinessService
import com.velvabex.merchant.common.AuthHelper
import io.socket.client.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the create listener set in setUp, in creation order, so index 0 is the first
     * player the screen made.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        Stub.awaitServer()
        // The device's part: the media player knows the new-order sound, a second long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> players.add(shadow) }
    }

    /**
     * The login must be stored before buildActivity, because setup() runs the activity through
     * create, start and resume, and those steps read it.
     */
    private fun start(user: Int, intent: Intent = Intent()): MainActivity {
        Stub.logIn(app, user)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.nav() = findViewById<BottomNavigationView>(R.id.bottom_navigation_view)

    @Test
    fun oneTabPerModeWithTheShopNameAndTheFirstSelected() {
        val main = start(0)
        val menu = main.nav().menu
        // User 0's shop enables all five modes, so one item is shown per mode, in this fixed
        // order.
        assertEquals(listOf("Order", "Card", "Reservation", "Inquiry", "In-store Payment"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Item ids are mode positions, so the first mode, id 0, is selected by default.
        assertEquals(0, main.nav().selectedItemId)
        assertEquals("Corner Cafe", main.findViewById<TextView>(R.id.head_merchant_name).text.toString())

        val other = start(1)
        val otherMenu = other.nav().menu
        // User 1's shop enables only two modes. Their items keep ids 2 and 3 from the full list
        // instead of being renumbered, and the first one present, 2, is selected.
        assertEquals(listOf(2, 3), (0 until otherMenu.size()).map { otherMenu.getItem(it).itemId })
        assertEquals(2, other.nav().selectedItemId)

        // A "tabIndex" extra in the launch intent overrides the default selection.
        assertEquals(3, start(1, Intent().putExtra("tabIndex", 3)).nav().selectedItemId)
    }

    @Test
    fun theCountsSetTheBadgesAndRemoveThemAtZero() {
        val main = start(1)
        // Badges appear only once the count request returns. User 1 has 2 unconfirmed
        // reservations, so tab 2 shows 2.
        Stub.waitFor { main.nav().getBadge(2) != null }
        assertEquals(2, main.nav().getBadge(2)!!.number)
        // A count of zero adds no badge at all, rather than a badge showing 0.
        assertNull(main.nav().getBadge(3))

        val cafe = start(0)
        Stub.waitFor { cafe.nav().getBadge(4) != null }
        // Looks up the tab strip inside the fragment container; five tabs mean the order page has
        // been built.
        val tabs = cafe.findViewById<View>(R.id.fragment_container).findViewById<TabLayout>(R.id.tab_layout)
        Stub.waitFor { tabs.tabCount == 5 }
        // The next recount, 20 s on, finds the order tabs there.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        // The tabs use their own TextView badges: a count of 1 shows "1", and a count of 0 is
        // hidden with GONE.
        Stub.waitFor { tabs.badge(1).visibility == View.VISIBLE }
        assertEquals("1", tabs.badge(1).text.toString())
        assertEquals("1", tabs.badge(4).text.toString())
        assertEquals(View.GONE, tabs.badge(2).visibility)
        assertTrue(tabs.badge(0).text.toString().toInt() > 0)
        assertEquals(1, cafe.nav().getBadge(3)!!.number)
    }

    @Test
    fun theSocketLogsInAndAnOrderUpdateRecounts() {
        // The app prints each socket event; the server answers merchant/login with login_success.
        val log = ByteArrayOutputStream()
        // Output is captured only while the screen starts, and System.out is restored in finally,
        // so a timeout does not leave later tests writing into the buffer.
        val saved = System.out
        System.setOut(PrintStream(log, true))
        val main = try {
            // The wait stays inside the try so capture lasts until the login_success event has
            // been printed.
            start(0).also { Stub.waitFor { log.toString().contains("event: login_success") } }
        } finally {
            System.setOut(saved)
        }
        Stub.waitFor { main.nav().getBadge(0) != null }
        // The current order count is the baseline. The socket event must raise it by exactly one,
        // so it must trigger a recount.
        val before = main.nav().getBadge(0)!!.number

        // Marking the unpaid order paid makes the server emit order_update to the shop's room.
        PaymentBusinessService.updatePaymentStatus(main, "5004")
        Stub.waitFor { main.nav().getBadge(0)!!.number == before + 1 }
    }

    @Test
    fun aClosedMainScreenLeavesTheSocket() {
        Stub.logIn(app, 0)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Reads the private mSocket field by reflection, so this test depends on that field's name
        // and type.
        val socket = MainActivity::class.java.getDeclaredField("mSocket").apply { isAccessible = true }.get(controller.get()) as Socket
        Stub.waitFor { socket.connected() }
        // Runs the full teardown. After destroy the socket is expected to disconnect within the
        // shorter 3 s wait.
        controller.pause().stop().destroy()
        Stub.waitFor(3000) { !socket.connected() }
    }

    @Test
    fun paidOrdersPlayTheSoundThreeTimesUnlessTurnedOff() {
        start(0)
        // The first player is started once the paid-order count arrives.
        Stub.waitFor { players.isNotEmpty() && players[0].state == ShadowMediaPlayer.State.STARTED }
        // The sound URL is expected to carry the login parameters that getAuthUrl appends.
        assertEquals(DataSource.toDataSource(AuthHelper.getAuthUrl(app, UrlSchemaAudio)), players[0].dataSource)
        // The stub media reports 1000 ms, so three plays last 3000 ms. At 2500 ms the third play
        // is still running, and at 3500 ms it has ended and the player is paused.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[0].state)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertEquals(ShadowMediaPlayer.State.PAUSED, players[0].state)
    }

    @Test
    fun theSoundStaysOffWhenAlertOrderIsNotOne() {
        // commit() writes at once, so the setting is in place before the activity reads it. Any
        // value other than "1" turns the sound off.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("alert_order", "0").commit()
        val main = start(0)
        // Waiting for the order badge means the counts have arrived, so an empty players list is
        // not just an early check.
        Stub.waitFor { main.nav().getBadge(0) != null }
        assertTrue(players.isEmpty())
    }

    private companion object {
        const val UrlSchemaAudio = "https://merchant.shop.example/audio/shop_new_order.mp3"
    }
}
