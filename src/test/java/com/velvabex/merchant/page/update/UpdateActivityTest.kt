/*
 * Robolectric tests drive UpdateActivity through its lifecycle, using an intent that carries a
 * description, a version, an APK URL and an optional Play URL, and check what it shows and starts.
 * The shadow DownloadManager stands in for the real download: the test sets status and byte counts
 * on the queued request and advances the main looper so the activity shows progress. It then
 * broadcasts completion and expects an install intent for the downloaded file. The other tests
 * check that a pause and resume queues no second download, that destroying leaves no scheduled
 * work or completion receiver, and that missing install permission opens the unknown-sources
 * settings.
 */
package com.velvabex.merchant.page.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.velvabex.merchant.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "https://merchant.shop.example/download/velvabex-merchant-1.1.0.apk"

    /**
     * setup() runs create, start and resume, so the download is already queued when this returns.
     */
    private fun screen(googlePlayUrl: String?) = Robolectric.buildActivity(UpdateActivity::class.java, Intent()
        .putExtra("updateDescription", "Faster order list").putExtra("newVersion", "1.1.0")
        .putExtra("apkUrl", apk).putExtra("googlePlayUrl", googlePlayUrl)).setup()

    private fun open(googlePlayUrl: String?) = screen(googlePlayUrl).get()

    private fun UpdateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun downloadsTheApkWithProgressThenInstallsTheFileDownloaded() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val update = open("https://play.google.com/store/apps/details?id=com.velvabex.merchant")
        assertEquals("New Version: 1.1.0", update.text(R.id.newVersionTextView))
        assertEquals("Faster order list", update.text(R.id.updateDescriptionTextView))
        assertEquals(View.VISIBLE, update.findViewById<Button>(R.id.goToGooglePlayButton).visibility)

        // The download manager's part: the download runs, then completes.
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The request id is not fixed, so ids 0 to 9 are scanned for the first queued request;
        // firstNotNullOf throws if none of them holds one.
        val request = shadowOf((0L..9L).firstNotNullOf { dm.getRequest(it) })
        assertEquals(apk, request.uri.toString())
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 200
        request.bytesSoFar = 50
        // Advancing the main looper clock by 500 ms runs work posted with a delay; 50 of 200 bytes
        // must show as 25.0%.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals("Downloading, progress: 25.0%", update.text(R.id.downloadingTextView))

        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        ShadowLooper.idleMainLooper()
        assertEquals("Downloading completed", update.text(R.id.downloadingTextView))
        // The install is the next activity started after the completion broadcast.
        val install = shadowOf(update).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        val downloaded = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "velvabex-merchant.apk")
        // The file is expected in the app's external Downloads directory, and the install intent
        // points to it through the content URI below.
        assertEquals(downloaded.toURI().path, request.destination.path)
        assertEquals("content://com.velvabex.merchant.provider/downloads/velvabex-merchant.apk", install.dataString)
    }

    @Test
    fun aReturnDuringTheDownloadQueuesNoOtherAndClosingStopsWatchingIt() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val controller = screen(null)
        // A pause then resume stands for the user leaving and coming back, which must not queue a
        // second request.
        controller.pause().resume()
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Duration.ZERO means nothing is left scheduled on the main looper after the activity is
        // destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        assertEquals(emptyList<Any>(), shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }

    @Test
    fun withoutAPlayUrlOrInstallPermissionItHidesThePlayButtonAndAsksForThePermission() {
        // No install permission is granted here, so the activity must send the user to the
        // unknown-sources settings.
        val update = open(null)
        assertEquals(View.GONE, update.findViewById<Button>(R.id.goToGooglePlayButton).visibility)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(update).nextStartedActivity.action)
    }
}
