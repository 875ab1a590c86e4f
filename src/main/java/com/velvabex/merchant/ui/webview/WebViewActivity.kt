/*
 * Hosts a web page in a CWebView and lets its script use native media picking and upload, QR
 * scanning, Stripe PaymentSheet payments and toolbar buttons. Each request is answered by calling
 * a global JavaScript function whose name starts with from_app_on_ or app_event_on_. The media
 * request methods store their options in the media fields, check or request storage permissions,
 * then launch pickMedia. The permission and pick callbacks read those fields again, so each
 * request must set them before the launch. firePayment fills the payment fields that
 * presentPaymentSheet reads, and onResume and onPause pair the broadcast receiver registration.
 */
package com.velvabex.merchant.ui.webview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.velvabex.merchant.R
import com.velvabex.merchant.business.UploadService
import com.velvabex.merchant.common.CWebView
import com.velvabex.merchant.common.PickMediaContract
import com.velvabex.merchant.common.UIHelper
import com.velvabex.merchant.common.WebViewAbilityPromoter
import com.velvabex.merchant.common.escapedForTemplateLiteral
import com.velvabex.merchant.interfaces.MediaPickable
import com.velvabex.merchant.message.WebviewNotificationHandler
import com.velvabex.merchant.payment.PaymentEnabledActivity
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import org.json.JSONArray

/**
 * Implements PaymentEnabledActivity through firePayment and MediaPickable through the three
 * request methods, so callers holding either interface reach the flows below.
 */
open class WebViewActivity : AppCompatActivity(), PaymentEnabledActivity, MediaPickable {
    lateinit var webview: CWebView
    lateinit var paymentSheet: PaymentSheet

    /**
     * customerConfig, paymentTitle and paymentIntentClientSecret are only assigned in firePayment;
     * reading them earlier, as presentPaymentSheet does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var customerConfig: PaymentSheet.CustomerConfiguration
    lateinit var paymentTitle: String
    lateinit var afterPaidUrl: String
    lateinit var orderId: String
    lateinit var paymentIntentClientSecret: String
    /**
     * url, title and fullScreen stay null until onCreate fills them from the intent extras;
     * fullScreen falls back to false there, so later code reads it with !!.
     */
    var url: String? = null
    var title: String? = null
    var fullScreen: Boolean? = null
    /**
     * Set by onResume the first time it loads url, so later resumes do not load the page again.
     */
    var firstLoaded = false
    private lateinit var progressBar: ProgressBar
    /**
     * Created with the activity so onCreate can register the WebView and this activity on it; the
     * payment result scripts also run through it.
     */
    var webViewAbilityPromoter = WebViewAbilityPromoter()
    /**
     * The last view addNaviMenu added to the toolbar; it is read only when choosing the end margin
     * of the next item.
     */
    private var lastNaviView: View? = null
    private lateinit var broadcastReceiver: WebviewNotificationHandler
    /**
     * All four launchers are assigned in onCreate, because the AndroidX result API rejects
     * registration once the activity has started; calling a request method before onCreate has run
     * would hit an uninitialized lateinit field.
     */
    private lateinit var requestChoosePhotoPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var pickMedia: ActivityResultLauncher<Pair<String, Boolean>>
    private lateinit var requestMultiplePermissions: ActivityResultLauncher<Array<String>>
    lateinit var qrScannerLauncher: ActivityResultLauncher<Intent>
    /**
     * Options of the current media request, written by the request methods and read later in the
     * permission and pick callbacks, so a second request made before the first picker returns
     * replaces them for both.
     */
    private var mediaAllowMultiple = false
    private var mediaReturnBase64 = false
    private var mediaOnlyImage = false  // true, media 指定 iamge  false, media 指定 image, video
    private var mediaRequireSignedUrl = false
    private var mediaDomain = ""

    /**
     * In full screen mode no action bar is set, so supportActionBar is null and only the stored
     * title changes.
     */
    fun setNavigationTitle(title: String) {
        this.title = title
        supportActionBar?.setTitle(title)
    }

    /**
     * For a content URI it asks the provider for the display name column; otherwise, or when that
     * column is missing, it takes the text after the last slash of the URI path. For example, the
     * path /sdcard/Movies/clip.mkv gives clip.mkv, and a URI with no path gives null.
     */
    private fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index != -1) {
                        result = it.getString(index)
                    }
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result
    }

    fun chooseMediaAndUpload(allowMultiple: Boolean) {
        val mimeType = if (!mediaOnlyImage) "image/*,video/*" else "image/*"

        println("mimeType: $mimeType")

        println("begin chooseMediaAndUpload")

        pickMedia.launch(Pair(mimeType, allowMultiple))
    }

    /**
     * Uses the same pickMedia launcher as the uploads, so the result still goes through
     * UploadService.uploadImage. mediaReturnBase64 only changes which script receives that result.
     */
    fun chooseImageAndReturnBase64(allowMultiple: Boolean) {
        pickMedia.launch(Pair("image/*", allowMultiple))  // for choose&return base64, not exist videoMimeType
    }

    /**
     * Stores the options, then checks permission on the main thread. On Android 13 and later it
     * needs both the image and the video read permission; on earlier versions it needs the
     * external storage read permission. When everything is granted it opens the picker at once;
     * otherwise the launcher callback in onCreate opens it after the user grants.
     */
    override fun requestChooseMediaAndUpload(
        allowMultiple: Boolean, requireSignedUrl: Boolean, domain: String
    ) {
        mediaAllowMultiple = allowMultiple
        mediaReturnBase64 = false
        mediaOnlyImage = false
        mediaRequireSignedUrl = requireSignedUrl
        mediaDomain = domain

        runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val permissions = if (!mediaOnlyImage) {
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
                    )
                } else {
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                }

                // needRequest is true if any one permission is missing. The launcher then asks for
                // the whole array, and its callback opens the picker only when every entry comes
                // back granted.
                val needRequest = permissions.any {
                    ContextCompat.checkSelfPermission(
                        this, it
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                }
                if (needRequest) {
                    println("request permissions")
                    requestMultiplePermissions.launch(permissions)
                } else {
                    println("all permissions granted, directly chooseMediaAndUpload")
                    chooseMediaAndUpload(allowMultiple)
                }
            } else {
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    println("requestChoosePhotoPermissionLauncher denied")
                    requestChoosePhotoPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                } else {
                    println("requestChoosePhotoPermissionLauncher granted")
                    chooseMediaAndUpload(allowMultiple)
                }
            }
        }
    }

    /**
     * Same flow with the image-only filter, so one permission is enough: READ_MEDIA_IMAGES from
     * Android 13 on, READ_EXTERNAL_STORAGE before that.
     */
    override fun requestChooseOnlyImageAndUpload(allowMultiple: Boolean,
                                             requireSignedUrl: Boolean,
                                             domain: String) {
        mediaAllowMultiple = allowMultiple
        mediaReturnBase64 = false
        mediaOnlyImage = true
        mediaRequireSignedUrl = requireSignedUrl
        mediaDomain = domain

        runOnUiThread {
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }

            if (ContextCompat.checkSelfPermission(
                    this, permission
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                println("requestChoosePhotoPermissionLauncher denied")
                requestChoosePhotoPermissionLauncher.launch(permission)
            } else {
                println("requestChoosePhotoPermissionLauncher granted")
                chooseMediaAndUpload(allowMultiple)
            }
        }
    }

     /**
      * Leaves mediaRequireSignedUrl and mediaDomain as the previous request set them, and the
      * image upload in pickMedia still reads them.
      */
     override fun requestChooseImageAndReturnBase64(allowMultiple: Boolean) {
        mediaAllowMultiple = allowMultiple
        mediaReturnBase64 = true
        mediaOnlyImage = true

        runOnUiThread {
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }

            if (ContextCompat.checkSelfPermission(
                    this, permission
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                println("requestChoosePhotoPermissionLauncher denied")

                requestChoosePhotoPermissionLauncher.launch(permission)
            } else {
                println("requestChoosePhotoPermissionLauncher granted")

                 chooseImageAndReturnBase64(allowMultiple)
            }
        }
    }

    /**
     * Order matters here. The view and the promoter are set up before the first loadUrl, and all
     * result launchers are registered in this method so they exist before any request method runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 如果已经被之前的代码赋值了，url就不需要被赋值了，否则url为null
        url = url ?: intent.getStringExtra("url")
        title = title ?: intent.getStringExtra("title")
        fullScreen = fullScreen ?: intent.getBooleanExtra("fullScreen", false)
        setContentView(R.layout.web_view)
        webview = findViewById(R.id.webview)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
//        上面是用CWebView类封装的一层，有特殊需求可以添加到CWebView里
        webViewAbilityPromoter.registerWebView(webview)
//        上面是把ability注册到这个promoter上

        webViewAbilityPromoter.registerActivityContext(this)
        webViewAbilityPromoter.registerPermissionActivityResult()
//        为了Permission等需要启动Activity的功能, 需要提供启动Activity的能力

        if (url != null) {
            webview.loadUrl(url!!)
        }

        // fullScreen is non-null here because the line above gives it a false default. Only the
        // non-full-screen path installs the toolbar as the action bar and enables the up arrow
        // handled in onOptionsItemSelected.
        if (!fullScreen!!) {
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            supportActionBar?.setTitle(title)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        }

        // Created during onCreate, before the activity starts; each result is passed to
        // onPaymentSheetResult.
        paymentSheet = PaymentSheet(this, ::onPaymentSheetResult)

        UIHelper.showStatusBar(this)
        // Built here, but registered only in onResume and unregistered in onPause.
        broadcastReceiver = WebviewNotificationHandler(this, webview)

        // Single-permission path for all three request methods. On grant it opens the picker
        // chosen by mediaReturnBase64; on denial it only logs.
        requestChoosePhotoPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) {
                    println("requestChoosePhotoPermissionLauncher granted")

                    if (this.mediaReturnBase64) {
                        chooseImageAndReturnBase64(this.mediaAllowMultiple)
                    } else {
                        chooseMediaAndUpload(this.mediaAllowMultiple)
                    }
                } else {
                    println("requestChoosePhotoPermissionLauncher denied")
                }
            }

        // Multi-permission path, launched only by requestChooseMediaAndUpload on Android 13 and
        // later.
        requestMultiplePermissions =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->
                val allGranted = map.all { it.value }
                if (allGranted) {
                    if (this.mediaReturnBase64) {
                        chooseImageAndReturnBase64(this.mediaAllowMultiple)
                    } else {
                        println("all permissions granted")
                        chooseMediaAndUpload(mediaAllowMultiple)
                    }
                }
            }

        // Receives the picked URIs. The latch counts one per entry, and each path counts it down
        // once: null entries and unsupported types at once, images and videos when their upload
        // callback runs. With a null or empty list the count is 0, so the completion script runs
        // right away.
        pickMedia = registerForActivityResult(PickMediaContract()) { uris: List<Uri?>? ->
            val countdownLatch = CountDownLatch(uris?.size ?: 0)

            // Shown for the whole batch and hidden only by the waiter thread below, after every
            // entry has counted down.
            progressBar.visibility = View.VISIBLE

            uris?.forEach { uri ->
                if (uri != null) {
                    val mimeType = contentResolver.getType(uri)
                    // Only image/ and video/ types are handled here. Anything else starts no
                    // upload and sends no per-item callback; it only counts down the latch.
                    if (mimeType != null && mimeType.startsWith("image/")) {
                        println("uri: $uri")
                        // Copying into filesDir/images and calling the script both happen inside
                        // the upload callback, after the upload has reported.
                        UploadService.uploadImage(
                            this, uri,
                            requireSignedUrl = mediaRequireSignedUrl,
                            domain = mediaDomain
                        ) { success, message ->
                            // 处理上传结果
                            countdownLatch.countDown()
                            // 保存图片到 app 目录并返回 localUrl
                            val fileName = "img_${System.currentTimeMillis()}.jpg"
                            val imageDir = File(applicationContext.filesDir, "images")
                            if (!imageDir.exists()) {
                                imageDir.mkdirs()
                            }
                            val imageFile = File(imageDir, fileName)
                            contentResolver.openInputStream(uri)?.use { input ->
                                FileOutputStream(imageFile).use { output ->
                                    input.copyTo(output)
                                }
                            }
                            val localUrl = imageFile.absolutePath

                            // The message is Base64 encoded so quotes, backticks or line breaks in
                            // it cannot end the template literal, and the page has to decode it.
                            // Base64.DEFAULT inserts line breaks, which a template literal
                            // accepts.
                            val encodedMessage = Base64.encodeToString(
                                message.toByteArray(Charsets.UTF_8),
                                Base64.DEFAULT
                            )

                            // Success passes status 0, the message and the local path; failure
                            // passes -1 and the message only. The function is
                            // from_app_on_choose_image for the base64 request and
                            // from_app_on_upload_image otherwise.
                            if (success) {
                                // 成功时调用的 JavaScript 方法
                                if (this.mediaReturnBase64) {
                                    webview.evaluateJavascript(
                                        "from_app_on_choose_image(0, `$encodedMessage`, `$localUrl`)", null
                                    )
                                } else {
                                    webview.evaluateJavascript(
                                        "from_app_on_upload_image(0, `$encodedMessage`, `$localUrl`)", null
                                    )
                                }
                            } else {
                                // 失败时调用的 JavaScript 方法
                                if (this.mediaReturnBase64) {
                                    webview.evaluateJavascript(
                                        "from_app_on_choose_image(-1, `$encodedMessage`)", null
                                    )
                                } else {
                                    webview.evaluateJavascript(
                                        "from_app_on_upload_image(-1, `$encodedMessage`)", null
                                    )
                                }
                            }
                        }
                    } else if (mimeType != null && mimeType.startsWith("video/")) {
                        // 获取文件的真实后缀
                        val extension = when (mimeType) {
                            "video/mp4" -> "mp4"
                            "video/mpeg" -> "mpeg"
                            "video/webm" -> "webm"
                            "video/quicktime" -> "mov"
                            "video/x-msvideo" -> "avi"
                            "video/3gpp" -> "3gp"
                            "video/x-ms-wmv" -> "wmv"
                            "video/avi" -> "avi"
                            "video/x-matroska" -> "mkv"
                            else -> getFileName(uri)?.let { File(it).name }?.substringAfterLast('.', "mp4") ?: "mp4"
                        }

                        // 保存视频到 app 目录并返回 localUrl
                        val fileName = "video_${System.currentTimeMillis()}.$extension"
                        // MIME types not in the table take the extension from the last part of the
                        // display name, and "mp4" is used when there is no dot. For example,
                        // clip.mkv2 gives "mkv2" and clip gives "mp4". The copy is written before
                        // the upload starts, so localUrl already exists when the callback reports.
                        // Both run off the main thread, so a large video does not freeze the screen.
                        Thread {
                            val videoDir = File(applicationContext.filesDir, "videos")
                            if (!videoDir.exists()) {
                                videoDir.mkdirs()
                            }
                            val videoFile = File(videoDir, fileName)
                            contentResolver.openInputStream(uri)?.use { input ->
                                FileOutputStream(videoFile).use { output ->
                                    input.copyTo(output)
                                }
                            }
                            val localUrl = videoFile.absolutePath

                            println("saved to localUrl: $localUrl")

                            // The upload starts only after the copy above has finished on this
                            // thread. If openInputStream returns null the copy is skipped, but the
                            // upload still runs.
                            UploadService.uploadVideo(
                                this, uri,
                                requireSignedUrl = mediaRequireSignedUrl,
                                domain = mediaDomain
                            ) { success, message ->
                                // 处理视频上传结果
                                countdownLatch.countDown()
                                val encodedMessage = Base64.encodeToString(
                                    message.toByteArray(Charsets.UTF_8),
                                    Base64.DEFAULT
                                )
                                // Same status convention as for images: 0 with the message and the
                                // local path, or -1 with the message only.
                                if (success) {
                                    // 调用 JavaScript 方法，并传递 localUrl
                                    webview.evaluateJavascript(
                                        "from_app_on_upload_video(0, `$encodedMessage`, `$localUrl`)", null
                                    )
                                } else {
                                    webview.evaluateJavascript(
                                        "from_app_on_upload_video(-1, `$encodedMessage`)", null
                                    )
                                }
                            }
                        }.start()
                    } else {
                        countdownLatch.countDown()
                    }
                } else {
                    countdownLatch.countDown()
                }
            }

            // await blocks, so it runs on its own thread. The progress bar change and the
            // completion script are posted back to the main thread, where views and WebView calls
            // belong.
            Thread {
                countdownLatch.await()
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    // 处理完成

                    webview.evaluateJavascript(
                        "from_app_on_upload_choose_completed();", null
                    )

                    println("all done")
                }
            }.start()
        }

        qrScannerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                val scannedCode = data?.getStringExtra("result_qr_code")

                // A null or empty code reports failure. A non-OK result calls neither script.
                if (scannedCode != null && scannedCode.isNotEmpty()) {
                    // 转义模板字符串中的特殊字符，避免扫码内容被当作脚本执行
                    val escapedCode = scannedCode.escapedForTemplateLiteral()
                    // Result callbacks arrive on the main thread, so runOnUiThread runs this block
                    // at once.
                    runOnUiThread {
                        webview.evaluateJavascript(
                            "from_app_on_scan_qr_code_success(`$escapedCode`);", null
                        )
                    }
                } else {
                    runOnUiThread {
                        webview.evaluateJavascript(
                            "from_app_on_scan_qr_code_failed();", null
                        )
                    }
                }
            }
        }
    }

    /**
     * Loads url on the first resume, registers the broadcast receiver, and reloads the page if
     * another part of the app queued its pageId.
     */
    override fun onResume() {
        super.onResume()

        // firstLoaded guards this block, so it runs on the first resume only.
        if (url != null) {
            if (!firstLoaded) {
                webview.loadUrl(url!!)
                firstLoaded = true
            }
        }

        // 注册广播接收器
        registerReceiver(
            broadcastReceiver,
            IntentFilter("remote_msg_broadcast"),
            Context.RECEIVER_NOT_EXPORTED
        )

        // refresh_page_ids holds a JSON array of page ids. "[]" is used when the key is absent,
        // and a value that is not a JSON array makes JSONArray throw.
        val sharedPref = getSharedPreferences("velvabex", Context.MODE_PRIVATE)

        val jsonString = sharedPref.getString("refresh_page_ids", "[]")!!
        val jsonArray = JSONArray(jsonString)
        val list = mutableListOf<String>()
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.getString(i)
            list.add(item)
        }

        // Only one occurrence is removed, and the list is written back on every resume. For
        // example, a stored [a, b] with pageId a reloads the page and stores [b].
        if (list.contains(webview.pageId)) {
            webview.reload()
            list.remove(webview.pageId)
        }

        with (sharedPref.edit()) {
            putString("refresh_page_ids", JSONArray(list).toString())
            apply()
        }
    }

    /**
     * 重写 onPause 方法。
     */
    override fun onPause() {
        // The receiver is unregistered here because onResume registers it, so each resume adds
        // exactly one registration. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, so this relies on that pairing.
        super.onPause()

        // 取消注册广播接收器
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * Runs each time the window regains focus, such as when a dialog or an activity in front
     * closes, not only the first time the page is shown.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            webview.evaluateJavascript("app_event_on_webview_appear(0);", null)
        }
    }

    /**
     * The home id is the up arrow enabled in onCreate for pages that are not full screen; pressing
     * it closes this activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Stores the intent details and builds the customer configuration from the customer id and the
     * ephemeral key. It then sets the publishable key through PaymentConfiguration.init, which
     * applies process-wide, and shows the sheet.
     */
    override fun firePayment(
        title: String,
        paymentIntentClientSecret: String,
        paymentIntentId: String,
        ephemeralKey: String,
        customer: String,
        publishableKey: String,
        orderId: String,
        afterPaidUrl: String,
    ) {
        println("firePayment inner: $title, $paymentIntentId, $customer, $publishableKey, $orderId, $afterPaidUrl")
        paymentTitle = title
        this.afterPaidUrl = afterPaidUrl
        this.orderId = orderId
        this.paymentIntentClientSecret = paymentIntentClientSecret

        customerConfig = PaymentSheet.CustomerConfiguration(
            customer,
            ephemeralKey,
        )
        PaymentConfiguration.init(this, publishableKey)
        presentPaymentSheet()
    }

    /**
     * Maps the three PaymentSheet outcomes to scripts. The page receives no error details; those
     * go only to the log.
     */
    fun onPaymentSheetResult(
        paymentSheetResult: PaymentSheetResult,
    ) {
        when (paymentSheetResult) {
            is PaymentSheetResult.Canceled -> {
                println("PaymentSheetResult.Canceled")
                webViewAbilityPromoter.runJavaScript("from_app_on_pay_canceled();")
            }
            is PaymentSheetResult.Failed -> {
                val error = paymentSheetResult.error
                println("PaymentSheetResult.Failed for: " + error.message)
                webViewAbilityPromoter.runJavaScript("from_app_on_pay_failed();")
            }
            is PaymentSheetResult.Completed -> {
                println("PaymentSheetResult.Completed")
                println("PaymentSheetResult.Completed")
                webViewAbilityPromoter.runJavaScript("from_app_on_pay_completed();")
            }
        }
    }

    /**
     * Reads paymentIntentClientSecret, paymentTitle and customerConfig, so it works only after
     * firePayment has set them.
     */
    fun presentPaymentSheet() {
        val googlePayConfiguration = PaymentSheet.GooglePayConfiguration(
            environment = PaymentSheet.GooglePayConfiguration.Environment.Test,
            countryCode = "US",
            currencyCode = "USD"
        )

        paymentSheet.presentWithPaymentIntent(
            paymentIntentClientSecret,
            PaymentSheet.Configuration(
                paymentTitle,
                customerConfig,
                googlePayConfiguration
            )
        )
    }

    /**
     * An icon takes priority over text. A non-empty iconUrl adds a 25 by 25 dp image and ignores
     * title; an empty iconUrl with a non-empty title adds a text button; when both are empty,
     * nothing is added. Each click runs callback followed by (), so callback must name a global
     * function. Every item is placed at the end of the toolbar with a 20 dp end margin.
     */
    fun addNaviMenu(title: String, iconUrl: String, callback: String) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        if (iconUrl.length > 0) {
            val imageView = ImageView(this)
            val componentWidth = dpToPx(25)
            val componentHeight = dpToPx(25)
            val layoutParams = Toolbar.LayoutParams(
                componentWidth,
                componentHeight
            ).apply {
                gravity = Gravity.END
                if (lastNaviView != null) {
                    marginEnd = dpToPx(20) // Add some space between items
                } else {
                    marginEnd = dpToPx(20)
                }
            }
            imageView.layoutParams = layoutParams
            var finalIconUrl = iconUrl
//            检查 iconUrl 是否以 http 开头
            if (!iconUrl.startsWith("https") && !iconUrl.startsWith("http")) {
                finalIconUrl = "https://merchant-sapp.example" + iconUrl
            }
            println("finalIconUrl: $finalIconUrl")

            // Glide binds the request to the view and shows the icon once it has loaded in the
            // background.
            Glide.with(imageView)
                .load(finalIconUrl)
                .into(imageView)

            imageView.setOnClickListener {
                println("onClick")

                evaluateJavascript("$callback();")
            }

            toolbar.addView(imageView)
            lastNaviView = imageView
        } else if (title.length > 0) {
            val textView = TextView(this).apply {
                text = title
                setTextColor(Color.BLACK)
                layoutParams = Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.END
                    if (lastNaviView != null) {
                        marginEnd = dpToPx(20) // Add some space between items
                    } else {
                        marginEnd = dpToPx(20)
                    }
                }
                setOnClickListener {
                    evaluateJavascript("$callback();")
                }
            }
            toolbar.addView(textView)
            lastNaviView = textView
        }
    }

    /**
     * The result is truncated. At density 2.75, 25 dp gives 68.75, so 68 is returned.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Passes an empty callback, so the script's return value is dropped.
     */
    private fun evaluateJavascript(script: String) {
        webview.evaluateJavascript(script) { }
    }

    /**
     * Detaches the WebView, clears its history and cache, loads a blank page, pauses it and then
     * destroys it, all before super.onDestroy; no WebView call may follow destroy.
     */
    override fun onDestroy() {
        val parent = webview.parent
        if (parent is ViewGroup) {
            parent.removeView(webview)
        }

        webview.clearHistory()
        webview.clearCache(true)
        webview.loadUrl("about:blank")
        webview.onPause()
        webview.destroy()

        super.onDestroy()

        println("WebViewActivity onDestroy")
    }
}
