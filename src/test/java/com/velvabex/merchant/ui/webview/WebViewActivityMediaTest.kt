/*
 * Robolectric tests send media commands to WebViewActivity's JavaScript bridge and read back the
 * scripts it evaluates on the page. setUp registers a content provider under test.media, whose
 * path prefix decides the MIME type, serves fixed bytes for the image and video URIs, grants media
 * read permissions, and opens the page. choose posts a command, answers the picker with a ClipData
 * and waits for the completion script. call parses one callback's status, message and optional
 * local path, and the returned URL is fetched with httpGet to compare bytes.
 */
package com.velvabex.merchant.ui.webview

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.util.Base64
import com.velvabex.merchant.RecordingWebViewShadow
import com.velvabex.merchant.Stub
import com.velvabex.merchant.common.AuthHelper
import fuel.httpGet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.io.File

/** The media commands: the picker's choice is uploaded through UploadService to the server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class WebViewActivityMediaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val image = Uri.parse("content://test.media/images/shelf.jpg")
    private val video = Uri.parse("content://test.media/videos/tour.mp4")
    /**
     * Threads that opened the video stream, checked against the test thread to show the video was
     * read elsewhere.
     */
    private val videoReaders = mutableListOf<Thread>()
    private lateinit var page: WebViewActivity

    /** The device's picker side: what the chosen files are and hold. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * A path under /images gives JPEG and one under /videos gives MP4; anything else, such as
         * /docs/menu.pdf, gives PDF.
         */
        override fun getType(uri: Uri) = when {
            uri.path!!.startsWith("/images") -> "image/jpeg"
            uri.path!!.startsWith("/videos") -> "video/mp4"
            else -> "application/pdf"
        }
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        Stub.awaitServer()
        Stub.logIn(app, 0)
        Robolectric.setupContentProvider(Media::class.java, "test.media")
        shadowOf(app.contentResolver).registerInputStreamSupplier(image) { "IMAGE-BYTES".byteInputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(video) { videoReaders.add(Thread.currentThread()); "VIDEO-BYTES".byteInputStream() }
        // Permissions are granted up front because choose expects the next activity started for a
        // result to be the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        page = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent().putExtra("url", "https://merchant.shop.example/inquiry/reply")).setup().get()
    }

    private fun scripts() = Shadow.extract<RecordingWebViewShadow>(page.webview).scripts

    private fun choose(cmd: String, vararg uris: Uri): List<String> {
        // allowMultiple is always true here; the single-file tests pass one URI.
        page.webViewAbilityPromoter.postMessage("""{"cmd":"$cmd","data":{"allowMultiple":true}}""")
        val pick = shadowOf(page).nextStartedActivityForResult
        // The first URI becomes the clip's first item and the rest are appended; at least one URI
        // is required, or uris[0] throws.
        val clip = ClipData.newRawUri("media", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Uploads finish asynchronously, so this waits until the completion script is the last one
        // evaluated.
        Stub.waitFor { scripts().lastOrNull() == "from_app_on_upload_choose_completed();" }
        return scripts()
    }

    /** (status, decoded message, local path) of a call like fn(0, `base64`, `path`). */
    private fun call(scripts: List<String>, fn: String): Triple<Int, String, String?> {
        // Matches fn(status, `message`) with an optional third backquoted path; single() requires
        // exactly one script starting with fn.
        val args = Regex("""$fn\((-?\d+), `([^`]*)`(?:, `([^`]*)`)?\)""").find(scripts.single { it.startsWith(fn) })!!.groupValues
        // The message is Base64-decoded; an absent path group yields an empty string, which
        // becomes null.
        return Triple(args[1].toInt(), String(Base64.decode(args[2], Base64.DEFAULT)), args[3].ifEmpty { null })
    }

    @Test
    fun imagesAndVideosLandOnTheServerAndTheirUrlsAndLocalCopiesReachThePage() {
        val scripts = choose("upload_image_and_video", image, video)
        val (imageStatus, imageUrl, imageCopy) = call(scripts, "from_app_on_upload_image")
        val (videoStatus, videoUrl, videoCopy) = call(scripts, "from_app_on_upload_video")
        assertEquals(0, imageStatus)
        assertEquals(0, videoStatus)
        assertEquals("IMAGE-BYTES", imageUrl.httpGet(null).body)
        assertEquals("VIDEO-BYTES", videoUrl.httpGet(null).body)
        assertEquals("IMAGE-BYTES", File(imageCopy!!).readText())
        // The local video copy keeps the .mp4 extension.
        assertTrue(videoCopy!!.endsWith(".mp4"))
        assertEquals("VIDEO-BYTES", File(videoCopy).readText())
        // The video is copied and uploaded off the main thread.
        assertTrue(Thread.currentThread() !in videoReaders)
    }

    @Test
    fun aChosenFileThatIsNeitherImageNorVideoStillCompletesTheChoice() {
        // A PDF is neither image nor video, so only the completion callback reaches the page.
        val scripts = choose("upload_image_and_video", Uri.parse("content://test.media/docs/menu.pdf"))
        assertEquals(listOf("from_app_on_upload_choose_completed();"), scripts.filter { it.startsWith("from_app") })
    }

    @Test
    fun theBase64ChoiceAnswersFromAppOnChooseImage() {
        val (status, url, _) = call(choose("choose_image_and_return_base64", image), "from_app_on_choose_image")
        assertEquals(0, status)
        assertEquals("IMAGE-BYTES", url.httpGet(null).body)
    }

    @Test
    fun aRefusedUploadReportsMinusOneWithTheServersMessage() {
        // After logout the upload must report -1 with the server's message and no local copy.
        AuthHelper.setUserLogout(app)
        val (status, message, copy) = call(choose("upload_image", image), "from_app_on_upload_image")
        assertEquals(-1, status)
        assertEquals("not logged in", message)
        assertEquals(null, copy)
    }
}
