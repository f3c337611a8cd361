/*
 * Robolectric tests for MainActivity, driven through the web client and chrome client it installs.
 * Each test launches the activity with the server's version manifest set to this build, so the
 * launch-time update check stays quiet. Where a test needs documents, it indexes the server's
 * documents with only one PDF on disk. Link routing, window.open, request interception, error
 * handling, permission and file bridging, and JavaScript dialogs are each exercised through the
 * same calls the WebView would make. Activity starts that follow background downloads are polled
 * for, not read straight away.
 */
package dev.cpc.daikin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import dev.cpc.daikin.data.DocIndex
import dev.cpc.daikin.data.DocMeta
import dev.cpc.daikin.pdf.PdfViewerActivity
import dev.cpc.daikin.settings.SettingsActivity
import dev.cpc.daikin.sync.StorageManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    private val dashboard = "https://webapp.example/"
    private val cachedUrl = "https://webapp.example/docs/manuals/wi-press-101.pdf"

    /**
     * Checks that the launcher intent resolves to exactly MainActivity, then builds the activity
     * through create, start and resume.
     */
    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name
        assertEquals(MainActivity::class.java.name, name)
        // The quiet update check finds this build current, so no update dialog comes up.
        server.edit { versionManifest.put("versionCode", BuildConfig.VERSION_CODE) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * A minimal request for the client callbacks. mainFrame defaults to true, and every request
     * claims a user gesture.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Indexes the stand-in's documents, with only the press-line manual on disk. */
    private fun index(): File {
        // Document keys have the form collection/id, so "production_docs/qc-weld-204" gives the id
        // "qc-weld-204".
        val docs = server.edit { documents.keys.map { it.substringAfter('/') } }.map { id ->
            val f = server.edit { documents["production_docs/$id"]!! }
            // Fields are stored as typed wrappers, so each string is read from its "stringValue"
            // entry and the size from "integerValue".
            fun s(k: String) = f.getJSONObject(k).getString("stringValue")
            DocMeta(id, s("title"), s("station"), s("file_path"), s("download_url"),
                f.getJSONObject("size").getString("integerValue").toLong(), 0, false)
        }
        DocIndex.replaceAll(app, docs)
        // Only the press manual is written to disk; every other indexed document has to be
        // downloaded when it is opened.
        val file = StorageManager.fileFor(app, "wi-press-101")
        file.writeBytes(server.edit { objects["manuals/wi-press-101.pdf"]!! })
        return file
    }

    /**
     * Polls because an activity start can come only after background work such as a download. The
     * predicate captures the intent, since nextStartedActivity removes it from the queue.
     */
    private fun nextStarted(a: Activity): Intent {
        var started: Intent? = null
        waitUntil("an activity start") { shadowOf(a).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    private fun assertViewerOpened(a: Activity, file: File) {
        val i = nextStarted(a)
        assertEquals(PdfViewerActivity::class.java.name, i.component!!.className)
        // The viewer is handed the absolute path of the file on disk, not the URL that was
        // clicked.
        assertEquals(file.absolutePath, i.getStringExtra(PdfViewerActivity.EXTRA_PATH))
    }

    @Test
    fun launcherLoadsTheDashboardAndTheGearOpensSettings() {
        val a = launch()
        assertEquals(dashboard, shadowOf(a.hostWebView).lastLoadedUrl)
        assertTrue(a.hostWebView.settings.javaScriptEnabled)
        // Launching leaves exactly one work entry under the unique name "pdf-sync".
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("pdf-sync").get().size)
        val gear = a.findViewById<TextView>(R.id.settingsButton)
        assertEquals("Settings", gear.text.toString())
        gear.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun linksRouteToTheViewerTheBrowserOrThePage() {
        val a = launch()
        val cached = index()
        val client = a.hostWebViewClient
        val web = a.hostWebView

        // A link to a PDF that is already cached is taken over and opens the viewer on the local
        // copy.
        assertTrue(client.shouldOverrideUrlLoading(web, request(cachedUrl)))
        assertViewerOpened(a, cached)

        // This document is indexed but not on disk, so following its download URL must fetch it
        // first. The byte check below proves the server's object was saved in full.
        val storageUrl = DocIndex.byId(app, "qc-weld-204")!!.downloadUrl
        assertTrue(client.shouldOverrideUrlLoading(web, request(storageUrl)))
        val downloaded = StorageManager.fileFor(app, "qc-weld-204")
        assertViewerOpened(a, downloaded)
        assertTrue(server.edit { objects["checklists/qc-weld-204.pdf"]!!.contentEquals(downloaded.readBytes()) })

        // A storage link with no indexed or stored object behind it is still taken over, but it
        // ends in the failure toast.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://firebasestorage.googleapis.com/v0/b/x/o/gone.pdf")))
        waitUntil("failure toast") { ShadowToast.getTextOfLatestToast() == "Download failed — check connection" }

        // A foreign host is handed to another app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/spec")))
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://example.org/spec", out.dataString)

        // A page on the dashboard's own site returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://webapp.example/lines/7")))
    }

    @Test
    fun cachedDocumentsAreServedFromDisk() {
        val a = launch()
        val cached = index()
        // A cached PDF is answered from disk with a PDF MIME type and the file's exact bytes.
        val response = a.hostWebViewClient.shouldInterceptRequest(a.hostWebView, request(cachedUrl))!!
        assertEquals("application/pdf", response.mimeType)
        assertArrayEquals(cached.readBytes(), response.data.readBytes())
        // A same-site PDF that is not in the index gets null, so the WebView fetches it over the
        // network.
        assertNull(a.hostWebViewClient.shouldInterceptRequest(a.hostWebView, request("https://webapp.example/docs/other.pdf")))
    }

    @Test
    fun mainFrameErrorsShowTheOfflinePage() {
        val a = launch()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a subresource leaves the loaded page alone.
        a.hostWebViewClient.onReceivedError(a.hostWebView, request("https://webapp.example/logo.png", mainFrame = false), error)
        assertEquals(dashboard, shadowOf(a.hostWebView).lastLoadedUrl)
        // Only a main-frame error swaps in the bundled offline page.
        a.hostWebViewClient.onReceivedError(a.hostWebView, request(dashboard), error)
        assertEquals("file:///android_asset/offline.html", shadowOf(a.hostWebView).lastLoadedUrl)
        assertTrue(app.assets.open("offline.html").reader().readText().contains("can't be reached"))
    }

    @Test
    fun windowOpenRoutesByUrl() {
        val a = launch()
        val cached = index()
        val chrome = shadowOf(a.hostWebView).webChromeClient
        // Plays out a window.open: onCreateWindow must accept and put a popup WebView into the
        // transport, and the popup's client must then take over the URL.
        fun open(url: String) {
            val msg = Message.obtain(Handler(Looper.getMainLooper()))
            msg.obj = a.hostWebView.WebViewTransport()
            assertTrue(chrome.onCreateWindow(a.hostWebView, false, true, msg))
            val popup = (msg.obj as WebView.WebViewTransport).webView
            assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(url)))
        }
        // A same-site URL from a popup is loaded in the main WebView instead of a new window.
        open("https://webapp.example/reports")
        assertEquals("https://webapp.example/reports", shadowOf(a.hostWebView).lastLoadedUrl)
        open(cachedUrl)
        assertViewerOpened(a, cached)
        open("https://example.org/help")
        assertEquals("https://example.org/help", shadowOf(a).nextStartedActivity.dataString)
    }

    /**
     * Records whichever of grant or deny the code calls, so the test can check the outcome.
     */
    private class Permission(private val origin: String, private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun permissionsAndFilesAreBridgedForTheDashboardOnly() {
        val a = launch()
        val chrome = shadowOf(a.hostWebView).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE

        // A request from another origin is denied without any system dialog.
        val foreign = Permission("https://other.example/", arrayOf(video))
        chrome.onPermissionRequest(foreign)
        assertTrue(foreign.denied)

        val both = Permission(dashboard, arrayOf(video, audio))
        chrome.onPermissionRequest(both)
        // Both resources map to Android permissions, so both are asked for in one system request.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toSet())
        val results = asked.requestedPermissions.map {
            if (it == Manifest.permission.CAMERA) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray()
        // The user allows CAMERA and refuses RECORD_AUDIO, so only the video resource may be
        // granted.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        assertArrayEquals(arrayOf(video), both.granted)

        // With CAMERA already held, the request is granted once the main looper has run.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = Permission(dashboard, arrayOf(video))
        chrome.onPermissionRequest(camera)
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(video), camera.granted)

        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")
        }
        // The file chooser is launched for a result, and the URI returned by the picker reaches
        // the page's callback.
        assertTrue(chrome.onShowFileChooser(a.hostWebView, { picked = it }, params))
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/report.pdf")))
        assertEquals(listOf(Uri.parse("content://files/report.pdf")), picked?.toList())
    }

    @Test
    fun jsDialogsSettleTheirResult() {
        val a = launch()
        val chrome = shadowOf(a.hostWebView).webChromeClient
        // Shows a dialog through the chrome client, applies one user action to it and returns the
        // result. The looper is idled once so the dialog appears, and again so the click or cancel
        // is delivered.
        fun settle(show: (JsPromptResult) -> Unit, act: (AlertDialog) -> Unit): JsPromptResult {
            // The result's listener does nothing; the outcome is read back from the result itself.
            val result = JsPromptResult {}
            show(result)
            shadowOf(Looper.getMainLooper()).idle()
            act(ShadowDialog.getLatestDialog() as AlertDialog)
            shadowOf(Looper.getMainLooper()).idle()
            return result
        }
        fun cancelled(r: JsResult) = Shadow.extract<ShadowJsResult>(r).wasCancelled()
        val ok = { d: AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Unit }
        val cancel = { d: AlertDialog -> d.cancel() }
        val no = { d: AlertDialog -> d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); Unit }

        // OK confirms an alert, and cancelling the dialog cancels it.
        assertTrue(settle({ chrome.onJsAlert(a.hostWebView, dashboard, "Saved", it) }, ok).result)
        assertTrue(cancelled(settle({ chrome.onJsAlert(a.hostWebView, dashboard, "Saved", it) }, cancel)))
        assertTrue(settle({ chrome.onJsConfirm(a.hostWebView, dashboard, "Delete?", it) }, ok).result)
        // The negative button counts as a cancel for a confirm.
        assertTrue(cancelled(settle({ chrome.onJsConfirm(a.hostWebView, dashboard, "Delete?", it) }, no)))
        val answered = settle({ chrome.onJsPrompt(a.hostWebView, dashboard, "Line?", "7", it) }, ok)
        // Pressing OK on an unchanged prompt returns its default text, "7".
        assertEquals("7", answered.stringResult)
        assertTrue(cancelled(settle({ chrome.onJsPrompt(a.hostWebView, dashboard, "Line?", "7", it) }, cancel)))
    }
}
