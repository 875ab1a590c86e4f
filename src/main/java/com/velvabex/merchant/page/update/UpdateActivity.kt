/*
 * Shows an update screen filled from intent extras, downloads the APK with DownloadManager into
 * the app's external Downloads folder, and then opens the package installer on it. Both onResume
 * and the download button go through checkAndRequestPermissions. It sends the user to the
 * unknown-sources settings when installs are not allowed, or else calls startDownload and then
 * downloadAndInstallApk. That method queues the request and polls its progress every 500 ms on a
 * main-thread Handler. It also registers a completion receiver that installs the file on success
 * or restores the button on failure. hasDownload links onResume to these outcomes, so returning
 * from settings or the installer does not queue the file twice.
 */
package com.velvabex.merchant.page.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity

import com.velvabex.merchant.R

import java.io.File

class UpdateActivity : FragmentActivity() {
    /**
     * Assigned in onCreate; both the progress poll and the completion receiver query it.
     */
    internal lateinit var downloadManager: DownloadManager
    private var downloadedFile: Uri? = null
    // Set once a download is queued, so a resume does not queue another; cleared if it fails.
    internal var hasDownload = false
    /**
     * Held so onDestroy can unregister the receiver that downloadAndInstallApk registers.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Empty when the extra is missing; startDownload passes it to the download request.
     */
    private var apkUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_update)

        val updateDescription = intent.getStringExtra("updateDescription")
        val newVersion = intent.getStringExtra("newVersion")
        // This local shadows the field; the button's click handler checks the local.
        val apkUrl = intent.getStringExtra("apkUrl")
        val googlePlayUrl = intent.getStringExtra("googlePlayUrl")

        this.apkUrl = apkUrl ?: ""

        val updateDescriptionTextView = findViewById<TextView>(R.id.updateDescriptionTextView)
        updateDescriptionTextView.text = updateDescription

        val newVersionTextView = findViewById<TextView>(R.id.newVersionTextView)
        newVersionTextView.text = "New Version: $newVersion"

        val downloadingTextView = findViewById<TextView>(R.id.downloadingTextView)
        downloadingTextView.visibility = View.GONE

        val popupButton = findViewById<Button>(R.id.popup_button)
        popupButton.setOnClickListener {
            // A missing or empty URL makes the button do nothing.
            if (apkUrl == null || apkUrl.isEmpty()) {
                return@setOnClickListener
            }

            this.apkUrl = apkUrl
            checkAndRequestPermissions()
        }

        // The Play button is shown only when a URL was supplied.
        if (googlePlayUrl == null || googlePlayUrl.isEmpty()) {
            findViewById<Button>(R.id.goToGooglePlayButton).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.goToGooglePlayButton).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.goToGooglePlayButton).setOnClickListener {
            val googlePlayIntent = Intent(Intent.ACTION_VIEW)
            googlePlayIntent.data = Uri.parse(googlePlayUrl)
            startActivity(googlePlayIntent)
        }

        downloadManager =
            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Registered in onCreate because activity result launchers must be registered before the
        // activity starts.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                System.out.println("requestPermissionLauncher granted")
                startDownload()
            } else {
                // Permission denied, open the app settings
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // A denial opens this app's details page in system settings.
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the return from the unknown-sources settings screen, so
        // granting the permission there starts the download on its own.
        if (!hasDownload) {
            checkAndRequestPermissions()
        }
    }

    // A download still running when the screen closes is no longer watched: the progress poll
    // stops by itself, and the completion receiver is released here.
    override fun onDestroy() {
        super.onDestroy()
        downloadReceiver?.let { runCatching { unregisterReceiver(it) } }
    }

    private fun startDownload() {
        val downloadingTextView = findViewById<TextView>(R.id.downloadingTextView)
        downloadingTextView.visibility = View.VISIBLE

        // The button is hidden while downloading and shown again on success, failure or an
        // exception.
        findViewById<Button>(R.id.popup_button).visibility = View.GONE

        downloadingTextView.text = "Downloading..."
        // The name is fixed so the completion receiver can rebuild the same file path.
        this.downloadAndInstallApk(apkUrl, "velvabex-merchant")
    }

    private fun checkInstallPermission(): Boolean {
        // When installs from this app are not allowed, it opens the per-app settings and returns
        // false so the caller stops; the next onResume checks again.
        if (!packageManager.canRequestPackageInstalls()) {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    "package:${packageName}".toUri()
                )
            )
            return false
        }

        return true
    }

    private fun checkAndRequestPermissions() {
        if (!checkInstallPermission()) {
            return
        }

        startDownload()
    }

    internal fun queryDownloadStatus(downloadId: Long) {
        val query = DownloadManager.Query().setFilterById(downloadId)

        val cursor = downloadManager.query(query)

        // An id with no row leaves the cursor empty, so nothing is reported.
        if (cursor.moveToFirst()) {
            val statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val bytesDownloadedIndex =
                cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

            // getColumnIndex gives -1 for a missing column, so all three are checked before
            // reading.
            if (statusColumnIndex >= 0 && bytesDownloadedIndex >= 0 && bytesTotalIndex >= 0) {
                val status = cursor.getInt(statusColumnIndex)
                // Only report progress while the download is running
                if (status == DownloadManager.STATUS_RUNNING) {
                    val bytesDownloaded = cursor.getLong(bytesDownloadedIndex)
                    val bytesTotal = cursor.getLong(bytesTotalIndex)

                    System.out.println("bytesDownloaded: ${bytesDownloaded}, bytesTotal: ${bytesTotal}")

                    // Convert to a percentage for display
                    if (bytesTotal > 0) {
                        // The division is done in Long before toFloat, so 1,234,567 of 5,000,000
                        // bytes gives 123456700 / 5000000 = 24, shown as 24.0; an unknown or zero
                        // total is skipped.
                        val progress = (bytesDownloaded * 100 / bytesTotal).toFloat()
                        System.out.println("progress: ${progress}")
                        // Wrapped in runOnUiThread; on the main thread, where the poll runs, this
                        // executes at once.
                        runOnUiThread {
                            onProgressUpdate(progress)
                        }
                    }
                }
            }
        }

        cursor.close()
    }

    fun downloadAndInstallApk(apkUrl: String, apkName: String) {
        try {
            // 创建下载请求
            val request = DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle(apkName)
                .setDescription("正在下载应用...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    this,
                    Environment.DIRECTORY_DOWNLOADS,
                    "$apkName.apk"  // 保留最后的 .apk 后缀
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            // 加入下载队列
            val downloadId = downloadManager.enqueue(request)
            // Set right after enqueue succeeds, so an exception thrown earlier leaves it false.
            hasDownload = true

            val handler = Handler(Looper.getMainLooper())

            val progressChecker = object : Runnable {
                override fun run() {
                    queryDownloadStatus(downloadId)
                    // Reschedules itself every 500 ms until the activity is destroyed or the
                    // receiver removes the callback.
                    if (!isDestroyed) handler.postDelayed(this, 500) // 每 0.5 秒更新一次进度
                }
            }

            handler.post(progressChecker)

            // Handles the completion broadcast by querying this request's own downloadId instead
            // of reading an id from the broadcast.
            registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = downloadManager.query(query)
                    if (cursor.moveToFirst()) {
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        val bytesDownloadedIndex =
                            cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val bytesTotalIndex =
                            cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                        // Missing columns end both listening and polling without any change to the
                        // UI.
                        if (statusIndex < 0 || bytesDownloadedIndex < 0 || bytesTotalIndex < 0) {
                            cursor.close()
                            context?.unregisterReceiver(this)
                            handler.removeCallbacks(progressChecker)
                            return
                        }

                        val status = cursor.getInt(statusIndex)
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                // Stays true so that returning from the installer does not queue
                                // another download.
                                hasDownload = true

                                findViewById<TextView>(R.id.downloadingTextView).text =
                                    "Downloading completed"

                                findViewById<Button>(R.id.popup_button).visibility = View.VISIBLE
                                cursor.close()
                                context?.unregisterReceiver(this)

                                // 获取下载的文件
                                val file = File(
                                    getExternalFilesDir(
                                        Environment.DIRECTORY_DOWNLOADS
                                    ),
                                    "$apkName.apk"  // 保持一致的文件名
                                )

                                // 开始安装
                                installApk(file)

                                handler.removeCallbacks(progressChecker)
                            }

                            DownloadManager.STATUS_FAILED -> {
                                // COLUMN_REASON holds a numeric DownloadManager code, which is
                                // shown here as text.
                                val reason =
                                    cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                                val errorMessage = "Download failed: $reason"

                                findViewById<TextView>(R.id.downloadingTextView).text =
                                    errorMessage

                                // The button comes back so the user can retry.
                                findViewById<Button>(R.id.popup_button).visibility = View.VISIBLE
                                hasDownload = false

                                cursor.close()
                                context?.unregisterReceiver(this)
                                handler.removeCallbacks(progressChecker)
                            }
                        }
                    }
                    cursor.close()
                }
            }.also { downloadReceiver = it }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED)

        } catch (e: Exception) {
            // Catches failures from building or queuing the request or from registering the
            // receiver, shows the message and restores the button.
            System.out.println("installApk error: " + e.message)
            findViewById<TextView>(R.id.downloadingTextView).text = "Download failed: ${e.message}"
            findViewById<Button>(R.id.popup_button).visibility = View.VISIBLE
        }
    }

    // 安装APK的函数
    internal fun installApk(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The authority is the package name plus ".provider"; getUriForFile throws unless a
        // FileProvider with that authority covers this path.
        val apkUri = FileProvider.getUriForFile(
            this,
            packageName + ".provider",
            file
        )
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        // NEW_TASK starts the installer as a separate task, and the read grant lets it open the
        // content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    private fun onProgressUpdate(progress: Float) {
        val downloadingTextView = findViewById<TextView>(R.id.downloadingTextView)
        // Shows one decimal place, such as "24.0%".
        downloadingTextView.text = "Downloading, progress: $progress%"
    }

    private fun onError(error: String) {
    }
}
