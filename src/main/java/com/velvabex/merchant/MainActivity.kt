/*
 * Runs the merchant app's main screen. It builds a bottom navigation bar whose tabs come from the
 * shop's operation mode, then swaps fragments in one container as tabs are picked. Badge counts
 * come from ShopBusinessService.checkCounts, which a main-looper handler runs every 20 seconds and
 * which also runs on socket update events; waiting paid orders can trigger an alert sound played
 * up to three times. Startup also handles push extras, asks for notification permission, and
 * checks Google Play and then the own server for updates. The header buttons open an account web
 * page and a QR scanner whose result opens a card page or a URL.
 */
package com.velvabex.merchant

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.velvabex.merchant.business.ShopBusinessService
import com.velvabex.merchant.business.UpdateService
import com.velvabex.merchant.business.UrlSchema
import com.velvabex.merchant.business.UserBusinessService
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.LangUtil
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.dto.ShopOperationMode
import com.velvabex.merchant.message.PushNotificationHandler
import com.velvabex.merchant.page.card.CardFragment
import com.velvabex.merchant.page.inquiry.InquiryFragment
import com.velvabex.merchant.page.instorepayment.InstorePaymentFragment
import com.velvabex.merchant.page.my.MyFragment
import com.velvabex.merchant.page.order.OrderFragment
import com.velvabex.merchant.page.reservation.ReservationFragment
import com.velvabex.merchant.page.update.UpdateActivity
import com.velvabex.merchant.ui.QRScannerActivity
import com.velvabex.merchant.ui.webview.WebViewActivity
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.io.Serializable

/**
 * Owns the socket connection, the polling loop and the alert player for as long as it lives, and
 * onDestroy tears down all three.
 */
class MainActivity : FragmentActivity() {

    /**
     * Null until initSocket runs in onCreate, which is why every use goes through the safe-call
     * operator.
     */
    private var mSocket : Socket ?= null
    /**
     * Bound to the main looper, so checkCounts and its badge updates from the polling loop run on
     * the UI thread.
     */
    private lateinit var checkHandler: Handler
    /**
     * Re-posts itself after each run, so it must be removed in onDestroy or it keeps polling after
     * the activity is gone.
     */
    private lateinit var checkRunnable: Runnable
    private lateinit var bottomNavigationView : BottomNavigationView
    /**
     * Read once in onCreate. Its flags decide which tabs and fragments exist, and checkCounts
     * relies on the same flags to touch only badges and fragments that were created.
     */
    private lateinit var shopOperationMode : ShopOperationMode
    /**
     * Stops a new alert from restarting a sound that is already playing. It is cleared on
     * completion, on error and in onResume.
     */
    private var isPlayingAudio = false
    /**
     * Counts completed plays of the current alert. Reaching 3 ends the loop and resets it to 0.
     */
    private var repeatCount = 0
    /**
     * Created by the first playAudio call and reset for later alerts rather than rebuilt; released
     * in onDestroy.
     */
    private var audioPlayer : MediaPlayer ?= null
    /**
     * Assigned in initNotificationAbility during onCreate, because registerForActivityResult must
     * be called before the activity reaches the started state.
     */
    private lateinit var requestNotificationPermissionLauncher: ActivityResultLauncher<String>

    /*
    *
    * fragments = {
    *   "My":my_fragment,
    *   "Order": order_fragment,
    *   "Reservation": reservation_fragment,
    *   "Inquiry": inquiry_fragment,
    *   "InstorePayment": instore_payment_fragment,
    *   "Card": card_fragment,
    * }
    * */
    private lateinit var fragments : MutableMap<String, Fragment>
    /**
     * Created on first access, which happens in checkForUpdatesInGooglePlay.
     */
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    /**
     * An immediate update takes over the whole screen, and onActivityResult closes the app when
     * the user cancels it or it fails.
     */
    private val updateType = AppUpdateType.IMMEDIATE
    /**
     * Links the Play update flow's result back to the branch in onActivityResult.
     */
    private val REQUEST_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 when the launching intent has no tabIndex; that falls through to the default tab
        // chosen below.
        val tabIndex = intent.getIntExtra("tabIndex", -1)
        setContentView(R.layout.page_main)

        bottomNavigationView = findViewById(R.id.bottom_navigation_view)
        shopOperationMode = AuthHelper.getShopOperationMode(this)
        fragments = mutableMapOf()
        // Created for every shop, although no menu item added here selects it.
        fragments["My"] = MyFragment()
        // Menu item IDs 0 to 4 double as tab indexes. defaultSelectedIndex ends as the lowest
        // enabled one: with pickup off and both digitalCard and inquiry on, it becomes 1. It stays
        // -1 when no mode is enabled.
        var defaultSelectedIndex = -1
        // Order tab
        if (shopOperationMode.pickup) {
            bottomNavigationView.menu.add(
                Menu.NONE,
                0,
                Menu.NONE,
                LangUtil.t("tab_order")
            )
            // Looks the item up by the ID just passed to add, so the icon lands on the new tab.
            bottomNavigationView.menu.findItem(0)?.setIcon(R.mipmap.icon_cart)
            defaultSelectedIndex = 0
            fragments["Order"] = OrderFragment()
        }
        // digital card tab
        if (shopOperationMode.digitalCard) {
            bottomNavigationView.menu.add(
                Menu.NONE,
                1,
                Menu.NONE,
                LangUtil.t("tab_card")
            )
            bottomNavigationView.menu.findItem(1)?.setIcon(R.mipmap.card)
            if (defaultSelectedIndex == -1) {
                defaultSelectedIndex = 1
            }
            fragments["Card"] = CardFragment()
        }
        // reservation tab
        if (shopOperationMode.reservation) {
            bottomNavigationView.menu.add(
                Menu.NONE,
                2,
                Menu.NONE,
                LangUtil.t("tab_reservation")
            )
            bottomNavigationView.menu.findItem(2)?.setIcon(R.mipmap.reservation)
            if (defaultSelectedIndex == -1) {
                defaultSelectedIndex = 2
            }
            fragments["Reservation"] = ReservationFragment()
        }
        // inquiry tab
        if (shopOperationMode.inquiry) {
            bottomNavigationView.menu.add(
                Menu.NONE,
                3,
                Menu.NONE,
                LangUtil.t("tab_inquiry")
            )
            bottomNavigationView.menu.findItem(3)?.setIcon(R.mipmap.message)
            if (defaultSelectedIndex == -1) {
                defaultSelectedIndex = 3
            }
            fragments["Inquiry"] = InquiryFragment()
        }
        // instore payment
        if (shopOperationMode.instorePayment) {
            bottomNavigationView.menu.add(
                Menu.NONE,
                4,
                Menu.NONE,
                LangUtil.t("tab_instore_payment")
            )
            bottomNavigationView.menu.findItem(4)?.setIcon(R.mipmap.tab_instore_payment)
            if (defaultSelectedIndex == -1) {
                defaultSelectedIndex = 4
            }
            fragments["InstorePayment"] = InstorePaymentFragment()
        }
        bottomNavigationView.itemTextColor = getColorStateList(R.color.black)
        // Each item ID maps to a fragments key that exists only if that tab was added above. The
        // instore payment tab hides the status bar and the others show it. Returning false leaves
        // the selection unchanged for any other ID.
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                0 -> {
                    replaceFragment(fragments["Order"]!!, "Order")
                    UIHelper.showStatusBar(this)
                    return@setOnItemSelectedListener true
                }
                1 -> {
                    replaceFragment(fragments["Card"]!!, "Card")
                    UIHelper.showStatusBar(this)
                    return@setOnItemSelectedListener true
                }
                2 -> {
                    replaceFragment(fragments["Reservation"]!!, "Reservation")
                    UIHelper.showStatusBar(this)
                    return@setOnItemSelectedListener true
                }
                3 -> {
                    replaceFragment(fragments["Inquiry"]!!, "Inquiry")
                    UIHelper.showStatusBar(this)
                    return@setOnItemSelectedListener true
                }
                4 -> {
                    replaceFragment(fragments["InstorePayment"]!!, "InstorePayment")
                    UIHelper.hideStatusBar(this)
                    return@setOnItemSelectedListener true
                }
                else -> return@setOnItemSelectedListener false
            }
        }
        // Setting selectedItemId fires the listener above, which adds the first fragment. That is
        // why the listener has to be registered before this block runs.
        when(tabIndex){
            0 -> {
                bottomNavigationView.selectedItemId = 0
            }
            1 -> {
                bottomNavigationView.selectedItemId = 1
            }
            2 -> {
                bottomNavigationView.selectedItemId = 2
            }
            3 -> {
                bottomNavigationView.selectedItemId = 3
            }
            4 -> {
                bottomNavigationView.selectedItemId = 4
            }
            else -> {
                bottomNavigationView.selectedItemId = defaultSelectedIndex
            }
        }
        // Runs after the selection, which may have shown the status bar; onPostResume shows it
        // again later.
        UIHelper.hideStatusBar(this)

        // Handle the push notification data if any
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("notificationData")) {
                // A present key with a null value becomes an empty string before it reaches
                // PushNotificationHandler.
                val notificationData = extras.getString("notificationData") ?: ""
                val pushNotificationHandler = PushNotificationHandler(this, notificationData)
                pushNotificationHandler.handle()
            }
        }

        UserBusinessService.updateNotificationToken(this)
        initSocket()
        // run() calls checkCounts at once, and every later run is re-posted 20 * 1000 ms after the
        // previous one.
        checkHandler = Handler(Looper.getMainLooper())
        checkRunnable = Runnable {
            println("checkRunnable")
            checkCounts()
            checkHandler.postDelayed(checkRunnable, 20 * 1000) }
        checkRunnable.run()
        initNotificationAbility()

        // The Play check runs first; the own server is asked only when Play reports no usable
        // update.
        checkForUpdatesInGooglePlay()

        // merchant name
        val title = findViewById<TextView>(R.id.head_merchant_name)
        title.text = AuthHelper.getUserLoginInfo(this).shopName
        // my account
        val userLogo = findViewById<ImageView>(R.id.head_user_logo)
        // Opens the account page in the web view through an authenticated URL built by
        // AuthHelper.getAuthUrl.
        userLogo.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url", AuthHelper.getAuthUrl(this, UrlSchema.my))
            intent.putExtra("title", "My Account")
            startActivity(intent)
        }


        // Registered here in onCreate, as the activity result API requires, and captured by the
        // scan button's click listener below.
        val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val qrCode = data?.getStringExtra("result_qr_code")
                // A cancelled scan, a missing extra or an empty result does nothing.
                if (!qrCode.isNullOrEmpty()) {
                    println("qrCode: $qrCode")
                    /*
                    * qr code data:
                    * card:cardId:cardCode
                    *
                    * */
                    if (qrCode.startsWith("card:")){
                        // The expected form is card:cardId:cardCode. For example, "card:12:ABC"
                        // splits into three parts, giving cardId 12 and cardCode ABC.
                        // "card:12:AB:C" splits into four parts and is ignored.
                        val qrCodeList = qrCode.split(":")
                        if(qrCodeList.size == 3){
                            val cardId = qrCodeList[1]
                            val cardCode = qrCodeList[2]
                            // Both parts are appended as query parameters exactly as scanned.
                            val url = UrlSchema.membershipCardDetail + "?cardId=" + cardId + "&cardCode=" + cardCode
                            val intent = Intent(this, WebViewActivity::class.java)
                            intent.putExtra("url", AuthHelper.getAuthUrl(this, url))
                            intent.putExtra("title", "Membership Card Detail")
                            startActivity(intent)
                        }
                    }else{
                        // otherwise open the scanned content as a url in webview
                        val intent = Intent(this, WebViewActivity::class.java)
                        // Only scanned URLs that pass isMerchantUrl are wrapped by getAuthUrl; any
                        // other text goes to the web view unchanged.
                        val targetUrl = if (isMerchantUrl(qrCode)) AuthHelper.getAuthUrl(this, qrCode) else qrCode
                        println("url:" + qrCode)
                        intent.putExtra("url", targetUrl)
                        startActivity(intent)
                    }
                }
            }
        }

        // qr scanner
        val scannerQrCode = findViewById<ImageView>(R.id.head_scan_qr_code)
        scannerQrCode.setOnClickListener {
            val intent = Intent(this, QRScannerActivity::class.java)
            launcher.launch(intent)
        }
    }

    private fun isMerchantUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("merchant.shop.example", ignoreCase = true)
    }

    /**
     * Asynchronous. On failure the error is only logged, and the server check does not run.
     */
    private fun checkForUpdatesInGooglePlay() {
        println("try to check update from Goole play")
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                    println("update available from Goole play")
                    // update from Google Play
                    startUpdate(appUpdateInfo)
                } else {
                    println("no update available from Goole play")
                    checkForUpdateFromServer()
                }
            }
            .addOnFailureListener { e ->
                println("checkForUpdatesInGooglePlay error: " + e.message)
            }
    }

    /*
    * update from our own server
    * */
    private fun checkForUpdateFromServer(){
        println("try to check update from server")
        // A null or false hasCandidate is treated as no update, so nothing opens.
        UpdateService.checkUpdate(this){
            hasCandidate, appLink, updateDescriptions, newVersion, needForceUpdate, googlePlayUrl, appleStoreUrl ->
            if (hasCandidate != null && hasCandidate){
                val intent = Intent(this, UpdateActivity::class.java)
                intent.putExtra("updateDescription", updateDescriptions)
                intent.putExtra("newVersion", newVersion)
                intent.putExtra("apkUrl", appLink)
                // A nullable Boolean has no putExtra overload of its own, so the cast picks the
                // Serializable one and a null value is kept.
                intent.putExtra("needForceUpdate", needForceUpdate as Serializable?)
                intent.putExtra("googlePlayUrl", googlePlayUrl)
                intent.putExtra("appleStoreUrl", appleStoreUrl)
                // A forced update also finishes this activity, so the merchant cannot go back to
                // the main screen from UpdateActivity.
                if (needForceUpdate != null && needForceUpdate){
                    // need force update
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()
                }else{
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Starts Play's immediate update screen; its outcome arrives in onActivityResult under
     * REQUEST_CODE.
     */
    private fun startUpdate(appUpdateInfo: AppUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                updateType,
                this,
                REQUEST_CODE
            )
        } catch (e: IntentSender.SendIntentException) {
            println("startUpdate error: " + e.message)
        }
    }

    /**
     * A cancelled or failed immediate update closes every activity of the task through
     * finishAffinity, so the app is unusable until it is updated. Other request codes pass through
     * untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            when (resultCode) {
                RESULT_OK -> {
                    println("update success")
                }
                RESULT_CANCELED -> {
                    println("update canceled")
                    finishAffinity()
                }
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    println("update failed")
                    finishAffinity()
                }
            }
        }
    }

    private fun initSocket(){
        mSocket = IO.socket(UrlSchema.socketUrl)
        // Each time the connect event fires, the handler sends merchant/login with the user id,
        // shop id and token as a JSON string, so the server can tie the connection to this shop.
        mSocket?.on(Socket.EVENT_CONNECT) {
            println("Connected")
            val userLoginInfo = AuthHelper.getUserLoginInfo(this)
            val shopId = userLoginInfo.shopId
            val userId = userLoginInfo.userId
            val token = userLoginInfo.userToken
            val params = mapOf(
                "merchantUserId" to userId,
                "shopId" to shopId,
                "token" to token,
            )
            val json = JSONObject(params).toString()
            mSocket?.emit("merchant/login", json)
        }
        // The first argument is the event name. Any of the four update events triggers an
        // immediate count refresh in addition to the 20-second polling.
        mSocket?.onAnyIncoming {
            val event = it[0]
            println("event: $event")
            if (event == "order_update" || event == "reservation_update" || event == "inquiry_update" || event == "instore_payment_update") {
                checkCounts()
            }
            val data = it[1] as JSONObject
            val code = data.optInt("code")
            val msg = data.optString("msg")
            val orderData = data.optJSONObject("data")
        }
        mSocket?.connect()
    }

    /**
     * Plays the new-order sound from a URL. Each completion replays it until three plays have run:
     * after the first and second, repeatCount is 1 and 2 and playAudio runs again; after the third
     * it returns to 0 and playback stops.
     */
    private fun playAudio(){
        if (!isPlayingAudio){
            if (audioPlayer == null) {
                audioPlayer = MediaPlayer()
            }else{
                // reset returns the reused player to its idle state, which setDataSource requires.
                audioPlayer?.reset()
            }
            isPlayingAudio = true
            // Returning true marks the error as handled, so Android does not also call the
            // completion listener.
            audioPlayer?.setOnErrorListener { _, what, extra ->
                println("Error: $what, $extra")
                // A sound that could not be fetched or played lets the next alert try again.
                isPlayingAudio = false
                true
            }
            audioPlayer?.setOnCompletionListener {
                // Cleared before the recursive playAudio call, so the guard at the top lets the
                // replay through.
                isPlayingAudio = false
                repeatCount++
                println("media player on completion count: $repeatCount")
                if (repeatCount < 3){
                    playAudio()
                }else{
                    repeatCount = 0
                    isPlayingAudio = false
                    audioPlayer?.pause()
                }
            }
            // The sound URL goes through getAuthUrl like the other server requests here.
            audioPlayer?.setDataSource(AuthHelper.getAuthUrl(this, UrlSchema.newOrderAudio))
            // Prepared in the background, so fetching the sound neither blocks the screen nor
            // throws here; a failure reaches the error listener.
            audioPlayer?.setOnPreparedListener {
                it.setVolume(1f, 1f)
                it.start()
            }
            audioPlayer?.prepareAsync()
        }
    }

    /**
     * Each section runs only when its mode flag is set. That keeps badge IDs and fragment casts
     * limited to tabs that were created in onCreate.
     */
    private fun checkCounts(){
        ShopBusinessService.checkCounts(this){
            checkCountItem ->
            if (shopOperationMode.pickup){
                val sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE)
                // alert_order defaults to "1" when unset; any other stored value silences the
                // sound, but the badges still update.
                val alertOrder = sharedPreferences.getString("alert_order", "1")
                if (checkCountItem.paidOrderCount > 0){
                    if(shopOperationMode.pickup && alertOrder == "1"){
                        println("play audio")
                        playAudio()
                    }
                }
                // The order badge sums three counts. For example, 2 paid plus 1 confirmed plus 0
                // unread refunds shows 3, and a total of 0 removes the badge.
                val orderCount = checkCountItem.paidOrderCount + checkCountItem.confirmedOrderCount + checkCountItem.unreadRefundCount
                val orderBadge = bottomNavigationView.getOrCreateBadge(0)
                if (orderCount > 0){
                    orderBadge.number = orderCount
                    orderBadge.backgroundColor = getColor(R.color.primaryColor)
                }else{
                    bottomNavigationView.removeBadge(0)
                }
                println("set order fragment badge")
                // Forwards the counts to the order fragment, even if it has never been shown.
                val orderFragment = fragments["Order"]
                (orderFragment as OrderFragment).setBadge(checkCountItem.paidOrderCount, checkCountItem.confirmedOrderCount, checkCountItem.unreadRefundCount)
            }
            if (shopOperationMode.reservation){
                // Badge IDs match the menu item IDs set in onCreate, here 2 for reservations.
                val reservationBadge = bottomNavigationView.getOrCreateBadge(2)
                if (checkCountItem.unreadReservationCount > 0){
                    reservationBadge.number = checkCountItem.unreadReservationCount
                    reservationBadge.backgroundColor = getColor(R.color.primaryColor)
                }else{
                    bottomNavigationView.removeBadge(2)
                }
                // The reservation fragment gets the unread count for its own display.
                val reservationFragment = fragments["Reservation"]
                (reservationFragment as ReservationFragment).setBadge(checkCountItem.unreadReservationCount)
            }
            if (shopOperationMode.inquiry){
                // Uses ID 3, the inquiry tab, with the same show-or-remove rule as the other
                // badges.
                val inquiryBadge = bottomNavigationView.getOrCreateBadge(3)
                if (checkCountItem.unreadInquiryCount > 0){
                    inquiryBadge.number = checkCountItem.unreadInquiryCount
                    inquiryBadge.backgroundColor = getColor(R.color.primaryColor)
                }else{
                    bottomNavigationView.removeBadge(3)
                }
                val inquiryFragment = fragments["Inquiry"]
                (inquiryFragment as InquiryFragment).setBadge(checkCountItem.unreadInquiryCount)
            }
            if (shopOperationMode.instorePayment){
                // Uses ID 4, the instore payment tab; only unpaid instore payments are counted.
                val instorePaymentBadge = bottomNavigationView.getOrCreateBadge(4)
                if (checkCountItem.unpaidInstorePaymentCount > 0) {
                    instorePaymentBadge.number = checkCountItem.unpaidInstorePaymentCount
                    instorePaymentBadge.backgroundColor = getColor(R.color.primaryColor)
                }
                else{
                    bottomNavigationView.removeBadge(4)
                }
                val instorePaymentFragment = fragments["InstorePayment"]
                (instorePaymentFragment as InstorePaymentFragment).setBadge(checkCountItem.unpaidInstorePaymentCount)
            }
        }
    }

    /**
     * Stops polling, closes the socket and frees the player, so no callback outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        checkHandler.removeCallbacks(checkRunnable)
        mSocket?.disconnect()
        audioPlayer?.release()
    }

    /**
     * Resets the guard and the counter, so an alert cut short by onPause can start fresh on the
     * next count check.
     */
    override fun onResume() {
        super.onResume()
        isPlayingAudio = false
        repeatCount = 0
    }

    override fun onPause() {
        super.onPause()
        // Silences an alert while the screen is not in front.
        audioPlayer?.pause()
    }

    /**
     * Goes through the same path as a tap, so the selection listener swaps the fragment.
     */
    public fun changeBottomNavigationItem(index : Int){
        bottomNavigationView.selectedItemId = index
    }

    /**
     * Uses hide and show instead of replace, so each fragment keeps its state. The tag lookup
     * means the passed fragment is added only the first time; later the instance already stored
     * under that tag is shown.
     */
    private fun replaceFragment(fragment: Fragment, tag: String) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        var currentFragment = fragmentManager.findFragmentByTag(tag)

        if (currentFragment == null) {
            println("add fragment: $tag")
            transaction.add(R.id.fragment_container, fragment, tag)
            currentFragment = fragment
        }
        // Hides every other fragment the manager holds, so only the selected tab is visible.
        val fragments = fragmentManager.fragments
        for (frag in fragments) {
            if (frag != currentFragment) {
                transaction.hide(frag)
            }
        }
        transaction.show(currentFragment)
        // commit is asynchronous, so the change appears on a later pass of the main thread.
        transaction.commit()
    }


    /**
     * Runs on every resume and overrides the hide from onCreate and from the instore payment tab.
     */
    override fun onPostResume() {
        super.onPostResume()
        UIHelper.showStatusBar(this)
    }

    /*
    * notification permission
    * */
    private fun initNotificationAbility(){
        // On denial, a bottom sheet offers a button that opens this package's app details screen,
        // where the merchant can grant the permission by hand.
        requestNotificationPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    println("requestNotificationPermissionLauncher granted")
                } else {
                    println("requestNotificationPermissionLauncher denied")
                    UIHelper.showBottomSheetView(this, "We cannot get your notification without notification permission. You can manually allow notification permission in the app settings."){
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", "com.velvabex.merchant", null)
                        intent.data = uri
                        startActivity(intent)
                    }
                }

            }
        requestNotificationPermission()
    }

    /**
     * Launches the system prompt only when POST_NOTIFICATIONS is not yet granted; otherwise it
     * just logs.
     */
    private fun requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            println("there is no permission, request notification permission")
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            println("there is already permission, request notification permission")
            println("requestNotificationPermissionLauncher granted")
        }
    }
}
