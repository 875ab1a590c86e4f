/*
 * Connects a WebView page to native Android features. The page calls postMessage with JSON
 * commands, and processCmd routes each "cmd" string to navigation, popups, preferences, maps,
 * contact intents, login and logout, payment or media actions. Results go back to the page as
 * JavaScript calls, either to fixed functions such as app_event_on_choose_photo or to a callback
 * name the page supplied. The class shares lateinit state: the WebView, the host activity and the
 * ActivityResult launchers. Callers call registerActivityContext first, then
 * registerPermissionActivityResult (its default argument and the LocationManager read activity),
 * and registerWebView before any command that answers the page.
 */
package com.velvabex.merchant.common

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.velvabex.merchant.MainActivity
import com.velvabex.merchant.dto.ShopOperationMode
import com.velvabex.merchant.interfaces.MediaPickable
import com.velvabex.merchant.page.login.LoginActivity
import com.velvabex.merchant.payment.PaymentEnabledActivity
import com.velvabex.merchant.popup.PopupMsgManager
import com.velvabex.merchant.popup.PopupType
import com.velvabex.merchant.ui.QRScannerActivity
import com.velvabex.merchant.ui.gallery.GalleryActivity
import com.velvabex.merchant.ui.webview.WebViewActivity
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Escapes text for a JS template literal, so it stays text. Backslashes are doubled first;
 * otherwise the backslash added before a backtick would itself be doubled. For example, a`b
 * becomes a\`b and $x becomes \$x.
 */
fun String.escapedForTemplateLiteral(): String =
    replace("\\", "\\\\").replace("`", "\\`").replace("\$", "\\\$")

class WebViewAbilityPromoter {
    // Set by registerWebView; any command that uses it before then throws
    // UninitializedPropertyAccessException.
    private lateinit var webView: CWebView
    private lateinit var activity: FragmentActivity
    // Assigned from outside. The "dismiss", "dismiss_bottom_webview" and "dismiss_checkout"
    // commands throw if it was never set.
    lateinit var currentDialogFragment: DialogFragment

    // Both location fields are created in registerPermissionActivityResult, so requestGPS must not
    // run before that call.
    private lateinit var locationManager: LocationManager
    private lateinit var locationListener: LocationListener
    private lateinit var requestGpsPermissionLauncher: ActivityResultLauncher<String>

    // Each action has a pair of launchers: one asks for the runtime permission and one starts the
    // activity. The permission callbacks re-enter the request methods after a grant.
    private lateinit var requestTakePhotoPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var requestTakePhotoLauncher: ActivityResultLauncher<Intent>

    private lateinit var requestChoosePhotoPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var requestChoosePhotoLauncher: ActivityResultLauncher<Intent>

    // Exposes this object to page script under the global name "Android", so the page calls
    // Android.postMessage(json).
    fun registerWebView(webView: CWebView) {
        this.webView = webView
        webView.addJavascriptInterface(this, "Android")
    }

    // Fire-and-forget: the evaluation result is discarded. The launcher callbacks that use it run
    // on the main thread.
    fun runJavaScript(js: String) {
        webView.evaluateJavascript(js, null)
    }

    // Must run before the caller reaches STARTED, as AndroidX requires for
    // registerForActivityResult. The caller is cast to LifecycleOwner, so a caller that is not one
    // throws ClassCastException.
    fun registerPermissionActivityResult(caller: ActivityResultCaller = activity) {
        requestChoosePhotoLauncher = caller.registerForActivityResult (
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Reads the whole picked file into memory. Base64 DEFAULT inserts a line break
                // every 76 characters, and a template literal keeps those breaks inside the
                // string. The Base64 alphabet has no backtick, backslash or $, so no escaping is
                // needed.
                val data = result.data
                val uri = data?.data
                // With RESULT_OK but no URI, or a null stream, no event is sent to the page.
                if (uri != null) {
                    val stream = activity.contentResolver.openInputStream(uri)
                    if (stream != null) {
                        val base64Data = android.util.Base64.encodeToString(stream.readBytes(), android.util.Base64.DEFAULT)
                        runJavaScript("app_event_on_choose_photo(0, `${base64Data}`);")
                        stream.close()
                    }
                }
            } else {
                // Any other result code, including a user cancel, reports -1 with empty data.
                runJavaScript("app_event_on_choose_photo(-1, ``);")
            }
        }
        requestChoosePhotoPermissionLauncher = caller.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // After a grant, requestChoosePhoto checks again and now finds the permission, so
                // it opens the picker.
                println("requestChoosePhotoPermissionLauncher granted")
                requestChoosePhoto()
            } else {
                println("requestChoosePhotoPermissionLauncher denied")
                runJavaScript("app_event_on_choose_photo(-1, ``);")
            }
        }
        requestTakePhotoLauncher = caller.registerForActivityResult (
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data?.extras?.get("data") is Bitmap) {
                val data = result.data
                val imageBitmap = data?.extras?.get("data") as Bitmap
                val bs = ByteArrayOutputStream()
                // Quality 100 is the highest JPEG quality, so the thumbnail is re-encoded with the
                // least loss.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs)
                val base64Data = android.util.Base64.encodeToString(bs.toByteArray(), android.util.Base64.DEFAULT)
                runJavaScript("app_event_on_take_photo(0, `${base64Data}`);")
            } else {
                runJavaScript("app_event_on_take_photo(-1, ``);")
            }
        }
        requestTakePhotoPermissionLauncher = caller.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // Re-enters requestTakingPhoto, which now passes the camera permission check and
                // launches the capture.
                requestTakingPhoto()
            } else {
                runJavaScript("app_event_on_take_photo(-1, ``);")
            }
        }
        requestGpsPermissionLauncher = caller.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                requestGPS()
            } else {
                // On denial the arguments are an empty string then -1. On success the listener
                // sends latitude then longitude as strings.
                runJavaScript("app_event_on_get_gps_location(``, -1);")
            }
        }
        // Taken from the activity registered at call time.
        locationManager =
            activity.getSystemService(FragmentActivity.LOCATION_SERVICE) as LocationManager
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Removing updates before reporting means each requestGPS call yields at most one
                // fix. For example, two fixes arriving close together still produce a single
                // app_event_on_get_gps_location call.
                locationManager.removeUpdates(this)
                val js = "app_event_on_get_gps_location(`${location.latitude}`,`${location.longitude}`);"
                webView.evaluateJavascript(js, null)
            }
        }
        // A location asked for and not yet reported stops when the page's host is destroyed.
        (caller as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) locationManager.removeUpdates(locationListener)
        })
    }

    // Must be called before registerPermissionActivityResult and before any command runs.
    fun registerActivityContext(contextActivity: FragmentActivity) {
        activity = contextActivity
    }

    // Accepts either a batch of commands (JSON array) or a single command object.
    @JavascriptInterface
    fun postMessage(msg: String) {
        // JavaScript interface calls arrive on a WebView background thread, which is why
        // processCmd branches that touch views or start activities use runOnUiThread. The message
        // is parsed both as an array and as an object, and the parse that does not fit throws and
        // is swallowed. For example, [{"cmd":"pop","data":{}}] runs through the loop only. A
        // command that throws stops the rest of its batch.
        try {
            val array = JSONArray(msg)
            // An empty array "[]" runs nothing, and the object parse that follows then fails
            // silently.
            if (array.length() > 0) {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val cmd = obj.getString("cmd")
                    val data = obj.getJSONObject("data")
                    processCmd(cmd, data)
                }
            }
        } catch (_: Exception) { }

        // Each command needs both a "cmd" string and a "data" object. If "data" is missing,
        // getJSONObject throws and nothing runs.
        try {
            val obj = JSONObject(msg)
            val cmd = obj.getString("cmd")
            val data = obj.getJSONObject("data")
            processCmd(cmd, data)
        } catch (_: Exception) { }
    }

    // Missing required keys throw JSONException, which postMessage catches. Exceptions thrown
    // inside runOnUiThread blocks are not caught there, because those blocks run later on the UI
    // thread.
    private fun processCmd(cmd: String, data: JSONObject) {
        println("processCmd: $cmd")

        when (cmd) {
            "home_page" -> {
                // The current activity is finished, then MainActivity starts with CLEAR_TOP and
                // NEW_TASK and tabIndex 0. An existing MainActivity in the task is reused, and the
                // activities above it are cleared.
                activity.finish()
                val intent = Intent(activity, MainActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("tabIndex", 0)
                activity.startActivity(intent)
            }
            "order_page" -> {
                // Starts MainActivity with the same flags and the same tabIndex 0 as "home_page".
                activity.finish()
                val intent = Intent(activity, MainActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("tabIndex", 0)
                activity.startActivity(intent)
            }
            "need_refresh_now" -> {
                activity.runOnUiThread {
                    // WebView methods must run on the UI thread, hence the hop.
                    webView.reload()
                }
            }
            "page_need_refresh" -> {
                // Keeps a JSON array of page ids under "refresh_page_ids" in the "velvabex"
                // preferences, without duplicates. For example, stored ["a"] with pageId "b"
                // becomes ["a","b"], and pageId "a" leaves it unchanged. apply() writes
                // asynchronously.
                val pageId = data.getString("pageId")
                val pref = activity.getSharedPreferences("velvabex", Context.MODE_PRIVATE)
                val idString = pref.getString("refresh_page_ids", "[]")!!
                val idList = mutableListOf<String>()
                val idArray = JSONArray(idString)
                for (i in 0 until idArray.length()) {
                    val id = idArray.getString(i)
                    idList.add(id)
                }
                if (!idList.contains(pageId)) {
                    idList.add(pageId)
                }
                val editor = pref.edit()
                editor.putString("refresh_page_ids", JSONArray(idList).toString())
                editor.apply()
            }
            "show_bottom_popup_msg" -> {
                val msg = data.getString("msg")
                val typeName = data.getString("type")
                // The required "onDismiss" value is inserted as a function name and called with no
                // arguments when the sheet is dismissed.
                val callback = data.getString("onDismiss")
                val type = if (typeName == "error") {
                    PopupType.ERROR
                } else {
                    PopupType.SUCCESS
                }
                activity.runOnUiThread {
                    UIHelper.showBottomSheetView(activity, msg) {
                        webView.evaluateJavascript("$callback();", null)
                    }
                }
            }
            "show_center_popup_msg" -> {
                val msg = data.getString("msg")
                val typeName = data.getString("type")
                // Only "error" maps to ERROR; any other value, including an unknown one, maps to
                // SUCCESS.
                val type = if (typeName == "error") {
                    PopupType.ERROR
                } else {
                    PopupType.SUCCESS
                }
                val popup = PopupMsgManager(activity)
                popup.showCenterPopupMsg(msg, type)
            }
            "present" -> {
                // A URL starting with "/" is prefixed with webView.currentDomain when that is
                // non-empty. For example, domain D and "/orders" give "D/orders". The result then
                // goes through AuthHelper.getAuthUrl. "push" and "dismiss_checkout" build the URL
                // the same way.
                val actualUrl = data.getString("url")
                val title = data.getString("title")
                val fullScreen = data.optBoolean("fullScreen", false)
                activity.runOnUiThread {
                    val intent = Intent(activity, WebViewActivity::class.java)
                    if (actualUrl.startsWith("/")) {
                        if (webView.currentDomain.isNotEmpty()) {
                            val authUrl = AuthHelper.getAuthUrl(activity, "${webView.currentDomain}$actualUrl")
                            intent.putExtra("url", authUrl)
                        } else {
                            val authUrl = AuthHelper.getAuthUrl(activity, actualUrl)
                            intent.putExtra("url", authUrl)
                        }
                    } else {
                        val authUrl = AuthHelper.getAuthUrl(activity, actualUrl)
                        intent.putExtra("url", authUrl)
                    }
                    intent.putExtra("title", title)
                    intent.putExtra("fullScreen", fullScreen)
                    activity.startActivity(intent)
                }
            }
            "dismiss_bottom_webview" -> {
                // Closes the dialog fragment set from outside. It does not finish the host
                // activity.
                currentDialogFragment.dismiss()
            }
            "push" -> {
                // Identical to "present": a new WebViewActivity is started and the current one
                // stays on the back stack.
                val actualUrl = data.getString("url")
                val title = data.getString("title")
                val fullScreen = data.optBoolean("fullScreen", false)
                activity.runOnUiThread {
                    val intent = Intent(activity, WebViewActivity::class.java)
                    if (actualUrl.startsWith("/")) {
                        if (webView.currentDomain.isNotEmpty()) {
                            val authUrl = AuthHelper.getAuthUrl(activity, "${webView.currentDomain}$actualUrl")
                            intent.putExtra("url", authUrl)
                        } else {
                            val authUrl = AuthHelper.getAuthUrl(activity, actualUrl)
                            intent.putExtra("url", authUrl)
                        }
                    } else {
                        val authUrl = AuthHelper.getAuthUrl(activity, actualUrl)
                        intent.putExtra("url", authUrl)
                    }
                    intent.putExtra("title", title)
                    intent.putExtra("fullScreen", fullScreen)
                    activity.startActivity(intent)
                }
            }
            "unpresent" -> {
                activity.runOnUiThread {
                    // Both "unpresent" and "pop" finish the host activity, which returns to the
                    // activity below it.
                    activity.finish()
                }
            }
            "pop" -> {
                activity.runOnUiThread {
                    activity.finish()
                }
            }
            "dismiss" -> {
                println("dismiss")
                currentDialogFragment.dismiss()
            }
            "show_image_gallery" -> {
                // The attachments array is passed to the gallery as a JSON string extra named
                // "media_items".
                val attachmentsArray = data.getJSONArray("attachments")
                val attachmentsString = attachmentsArray.toString()
                println("attachmentsString: $attachmentsString")
                activity.runOnUiThread {
                    val intent = Intent(activity, GalleryActivity::class.java)
                    intent.putExtra("media_items", attachmentsString)
                    activity.startActivity(intent)
                }
            }
            "show_confirm_message_box" -> {
                // All four keys are required. Only the OK action gets a page callback, called with
                // no arguments; this branch gives cancel none.
                val msg = data.getString("msg")
                val okButtonTitle = data.getString("okButtonTitle")
                val cancelButtonTitle = data.getString("cancelButtonTitle")
                val onOkCallbackFunc = data.getString("onOk")
                activity.runOnUiThread {
                    UIHelper.showConfirmPopup(activity, msg, okButtonTitle, cancelButtonTitle) {
                        webView.evaluateJavascript("$onOkCallbackFunc();", null)
                    }
                }
            }
            "scan_qr_code" -> {
                // The local copy lets Kotlin smart-cast to WebViewActivity, which it cannot do on
                // a lateinit var property. Any other host ignores the command.
                val activity = activity
                if (activity is WebViewActivity) {
                    val title = data.optString("title", "Scan QR Code/Barcode")
                    activity.runOnUiThread {
                        val launcher = activity.qrScannerLauncher
                        val intent = Intent(activity, QRScannerActivity::class.java).apply {
                            putExtra("title", title)
                        }
                        launcher.launch(intent)
                    }
                }
            }
            "set_webview_title" -> {
                // A missing title becomes an empty string and still replaces the current
                // navigation title.
                val title = data.optString("title", "")
                val activity = activity
                if (activity is WebViewActivity) {
                    println("set webview title: $title")
                    activity.runOnUiThread {
                        activity.setNavigationTitle(title)
                    }
                }
            }
            "choose_image_and_return_base64" -> {
                // The host must implement MediaPickable, otherwise the cast throws on the UI
                // thread.
                val isMulti = data.optBoolean("allowMultiple", false)
                activity.runOnUiThread {
                    (activity as MediaPickable).requestChooseImageAndReturnBase64(isMulti)
                }
            }
            "login" -> {
                // userId must be a JSON number and is stored as a string. The five mode flags
                // default to false when absent.
                val userId = data.getInt("userId")
                val shopId = data.getString("shopId")
                val shopName = data.getString("shopName")
                val userToken = data.getString("userToken")
                AuthHelper.setUserLogin(activity, userId.toString(), shopId, shopName, userToken)
                val pickup = data.optBoolean("pickup", false)
                val digitalCard = data.optBoolean("digitalCard", false)
                val reservation = data.optBoolean("reservation", false)
                val inquiry = data.optBoolean("inquiry", false)
                val instorePayment = data.optBoolean("instorePayment", false)
                AuthHelper.setShopOperationMode(activity, ShopOperationMode(
                    pickup = pickup,
                    digitalCard = digitalCard,
                    reservation = reservation,
                    inquiry = inquiry,
                    instorePayment = instorePayment
                ))
                activity.runOnUiThread {
                    activity.finish()
                    val intent = Intent(activity, MainActivity::class.java)
                    // CLEAR_TASK with NEW_TASK empties the task, so Back from MainActivity does
                    // not return to the login screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
            }
            "choose_one_photo" -> {
                // The outcome reaches the page through app_event_on_choose_photo: 0 with base64
                // data, or -1 with an empty string.
                requestChoosePhoto()
            }
            "take_one_photo" -> {
                requestTakingPhoto()
            }
            "upload_image_and_video" -> {
                activity.runOnUiThread {
                    // allowMultiple defaults to false here but to true in "upload_image", and
                    // domain defaults to an empty string in both.
                    val allowMultiple = data.optBoolean("allowMultiple", false)
                    val requireSignedUrl = data.optBoolean("requireSignedUrl", false)
                    val domain = data.optString("domain", "")
                    (activity as MediaPickable).requestChooseMediaAndUpload(allowMultiple, requireSignedUrl, domain)
                }
            }
            "upload_image" -> {
                activity.runOnUiThread {
                    val allowMultiple = data.optBoolean("allowMultiple", true)
                    val requireSignedUrl = data.optBoolean("requireSignedUrl", false)
                    val domain = data.optString("domain", "")
                    (activity as MediaPickable).requestChooseOnlyImageAndUpload(allowMultiple, requireSignedUrl, domain)
                }
            }
            "get_gps_location" -> {
                // The outcome reaches the page through app_event_on_get_gps_location_start, then
                // app_event_on_get_gps_location.
                requestGPS()
            }
            "open_google_map" -> {
                val lat = data.getDouble("latitude")
                val lng = data.getDouble("longitude")
                // Builds a turn-by-turn navigation URI and limits the intent to the maps app
                // package. If no activity resolves, nothing happens and the page gets no reply.
                val gmmIntentUri = "google.navigation:q=$lat,$lng".toUri()
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                if (mapIntent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(mapIntent)
                }
            }
            "open_apple_map" -> {
                val lat = data.getDouble("latitude")
                val lng = data.getDouble("longitude")
                // No package is set, so any app that handles this http URL, such as a browser, may
                // open it.
                val appleMapUri = "http://maps.apple.com/?daddr=$lat,$lng".toUri()
                val mapIntent = Intent(Intent.ACTION_VIEW, appleMapUri)
                if (mapIntent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(mapIntent)
                }
            }
            "open_map" -> {
                val address = data.getString("address")
                val lat = data.getString("lat")
                val lng = data.getString("lng")
                activity.runOnUiThread {
                    // geo:0,0 with a q parameter asks the map app to search for the encoded
                    // address. lat and lng are only extra strings on the intent, not part of the
                    // URI.
                    val intent = Intent(Intent.ACTION_VIEW, ("geo:0,0?q=${Uri.encode(address)}").toUri())
                    intent.putExtra("latitude", lat)
                    intent.putExtra("longitude", lng)
                    activity.startActivity(intent)
                }
            }
            "change_language" -> {
                // The language is saved before the restart, so the new MainActivity can read it.
                // The current activity is not finished here.
                val language = data.getString("language")
                AuthHelper.saveLanguage(activity, language)
                activity.runOnUiThread {
                    val intent = Intent(activity, MainActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.startActivity(intent)
                }
            }
            "hide_keyboard" -> {
                activity.runOnUiThread {
                    val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    // With no focused view, a new View is created; it is not attached to a window,
                    // so its windowToken is null.
                    imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
                }
            }
            "sign_in_with_google" -> {
                // An explicit cast is needed because the lateinit var property cannot be
                // smart-cast. Other hosts ignore the command.
                if (activity is LoginActivity) {
                    (activity as LoginActivity).login("google")
                }
            }
            "sign_in_with_microsoft" -> {
                if (activity is LoginActivity) {
                    (activity as LoginActivity).login("microsoft")
                }
            }
            "logout" -> {
                println("logout")
                // Login state is cleared first. On the UI thread the activity is finished, all
                // cookies are removed and flushed to storage, and a fresh task starts at
                // LoginActivity.
                AuthHelper.setUserLogout(activity)
                activity.runOnUiThread {
                    activity.finish()
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    val intent = Intent(activity, LoginActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
            }
            "get_notification_token" -> {
                val callbackFunc = data.getString("callbackFunc")
                // The token is read on the bridge thread, but the page callback is evaluated on
                // the UI thread.
                val token = AuthHelper.getNotificationToken(activity)
                activity.runOnUiThread {
                    webView.evaluateJavascript("$callbackFunc(`$token`);", null)
                }
            }
            "write_sms" -> {
                val phone = data.getString("phone")
                val msg = data.getString("msg")
                activity.runOnUiThread {
                    // The smsto: URI carries the number, and "sms_body" pre-fills the message
                    // text.
                    val intent = Intent(Intent.ACTION_SENDTO, ("smsto:$phone").toUri())
                    intent.putExtra("sms_body", msg)
                    activity.startActivity(intent)
                }
            }
            "write_email" -> {
                val email = data.getString("email")
                val subject = data.optString("subject", "")
                activity.runOnUiThread {
                    val emailIntent = Intent(Intent.ACTION_SEND).apply {
                        // The message/rfc822 type targets email apps. EXTRA_EMAIL takes a String
                        // array, even for a single address.
                        type = "message/rfc822"
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                        putExtra(Intent.EXTRA_SUBJECT, subject)
                    }
                    activity.startActivity(emailIntent)
                }
            }
            "dial_phone" -> {
                val phone = data.getString("phone")
                activity.runOnUiThread {
                    val intent = Intent(Intent.ACTION_DIAL)
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed.
                    intent.setData("tel:$phone".toUri())
                    activity.startActivity(intent)
                }
            }
            "copy_to_clipboard" -> {
                // optString without a fallback returns "" for a missing key, so a missing or empty
                // text leaves the clipboard unchanged.
                val text = data.optString("text")
                if (text.isNotEmpty()) {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", text)
                    clipboard.setPrimaryClip(clip)
                }
            }
            "pay" -> {
                val title = data.getString("title")
                val paymentIntent = data.getString("paymentIntentId")
                val paymentIntentClientSecret = data.getString("paymentIntentClientSecret")
                val ephemeralKey = data.getString("ephemeralKey")
                val customer = data.getString("customer")
                val stripePublishableKey = data.getString("publishableKey")
                // A missing orderId becomes 0 and is passed on as "0". The host must be a
                // PaymentEnabledActivity. Note that firePayment takes the client secret before the
                // intent id, the reverse of the read order.
                val orderId = data.optInt("orderId")
                val afterPaidUrl = data.optString("afterPaidUrl", "")

                println("firePayment: $title, $paymentIntent, $customer, $stripePublishableKey, $orderId, $afterPaidUrl")

                activity.runOnUiThread {
                    (activity as PaymentEnabledActivity).firePayment(
                        title,
                        paymentIntentClientSecret,
                        paymentIntent,
                        ephemeralKey,
                        customer,
                        stripePublishableKey,
                        orderId.toString(),
                        afterPaidUrl)
                }
            }
            "dismiss_checkout" -> {
                // Dismisses the fragment on the calling thread, then opens the URL exactly as
                // "push" does.
                currentDialogFragment.dismiss()
                val actualUrl = data.getString("url")
                val title = data.getString("title")
                val fullScreen = data.optBoolean("fullScreen", false)
                activity.runOnUiThread {
                    val intent = Intent(activity, WebViewActivity::class.java)
                    if (actualUrl.startsWith("/")) {
                        if (webView.currentDomain.isNotEmpty()) {
                            val authUrl = AuthHelper.getAuthUrl(activity, "${webView.currentDomain}$actualUrl")
                            intent.putExtra("url", authUrl)
                        } else {
                            val authUrl = AuthHelper.getAuthUrl(activity, actualUrl)
                            intent.putExtra("url", authUrl)
                        }
                    } else {
                        val authUrl = AuthHelper.getAuthUrl(activity, actualUrl)
                        intent.putExtra("url", authUrl)
                    }
                    intent.putExtra("title", title)
                    intent.putExtra("fullScreen", fullScreen)
                    activity.startActivity(intent)
                }
            }
            "save_data" -> {
                val key = data.getString("key")
                val value = data.getString("value")
                // Values go to a separate "data" preferences file, which "get_data" reads.
                val pref = activity.getSharedPreferences("data", Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putString(key, value)
                editor.apply()
            }
            "get_data" -> {
                val key = data.getString("key")
                val callbackFunc = data.getString("callbackFunc")
                val pref = activity.getSharedPreferences("data", Context.MODE_PRIVATE)
                // A missing key yields "". Escaping keeps stored text literal inside the template
                // literal. For example, a stored a`b reaches the callback as `a\`b`.
                val value = pref.getString(key, "")?.escapedForTemplateLiteral()
                activity.runOnUiThread {
                    webView.evaluateJavascript("$callbackFunc(`$value`);", null)
                }
            }
            else -> {
                // Unknown commands are only logged, and the page gets no reply.
                println("unknown cmd: $cmd")
            }
        }
    }

    // On API 33 and above, image access needs READ_MEDIA_IMAGES; below that it needs
    // READ_EXTERNAL_STORAGE. Without the permission, the permission launcher asks for it and its
    // callback calls this method again.
    private fun requestChoosePhoto() {
        activity.runOnUiThread {
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestChoosePhotoPermissionLauncher.launch(permission)
            } else {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                }
                requestChoosePhotoLauncher.launch(intent)
            }
        }
    }

    // Without CAMERA permission, the permission launcher asks for it and its callback calls this
    // method again. Otherwise it launches the capture directly.
    private fun requestTakingPhoto() {
        activity.runOnUiThread {
            if (ContextCompat.checkSelfPermission(activity,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestTakePhotoPermissionLauncher.launch(Manifest.permission.CAMERA)
            } else {
                val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                requestTakePhotoLauncher.launch(takePhotoIntent)
            }
        }
    }

    // After the fine location permission is granted, the page first gets a start event. Then
    // updates are requested from the GPS provider only, with 0 ms and 0 m thresholds. The listener
    // removes itself after the first fix.
    private fun requestGPS() {
        activity.runOnUiThread {
            if (ContextCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestGpsPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                webView.evaluateJavascript("app_event_on_get_gps_location_start(0, ``);", null)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
            }
        }
    }
}
