package dev.cpc.daikin.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import dev.cpc.daikin.Http
import dev.cpc.daikin.data.DocIndex
import dev.cpc.daikin.pdf.PdfViewer
import dev.cpc.daikin.sync.StorageManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Handles the dashboard's page navigations: the PDF gatekeeper
 * (serve cached / download on tap), external links, and offline fallback.
 */
class DashboardWebViewClient(
    private val context: Context,
    private val scope: CoroutineScope,
) : WebViewClient() {

    /** Main dashboard WebView; dashboard URLs coming from pop-ups are loaded into it. */
    var mainWebView: WebView? = null

    /**
     * Per-request gatekeeper for known storage/docs PDF URLs: looks the
     * request up by its storage filePath and serves the offline copy if present.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // If any lookup fails, returning null lets WebView fetch the URL from the network as
        // usual.
        val filePath = filePathKeyFromUrl(request.url) ?: return null
        val meta = DocIndex.byFilePath(context, filePath) ?: return null
        val local = StorageManager.localFileFor(context, meta) ?: return null
        return try {
            WebResourceResponse(
                "application/pdf",
                null,
                200,
                "OK",
                mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Content-Length" to local.length().toString(),
                ),
                FileInputStream(local),
            )
        } catch (e: Exception) {
            // Opening the stream fails if the file vanished after the lookup. Returning null then
            // falls back to the network.
            Log.w("CPCSync", "Failed to serve cached PDF ${meta.id}", e)
            null
        }
    }

    /**
     * Does this URL point at a PDF we should route through the app?
     * Covers Firebase Storage object URLs and the dashboard's /docs/ paths.
     */
    fun isPdfShaped(rawUrl: String): Boolean {
        // This must match the isPdfLink test in shouldOverrideUrlLoading, or pop-up links and
        // in-page links would be routed differently.
        val uri = Uri.parse(rawUrl)
        val host = uri.host ?: return false
        val path = uri.path
        return when (host) {
            "firebasestorage.googleapis.com" ->
                path?.contains("/o/") == true
            "webapp.example" ->
                path != null && path.startsWith("/docs/")
            else -> false
        }
    }

    /** Public entry point — dispatches to the same handler as shouldOverrideUrlLoading. */
    fun openPdfLink(rawUrl: String) = handlePdfLink(rawUrl)

    /**
     * Routes a URL from a pop-up WebView ([DashboardWebChromeClient.onCreateWindow]).
     * PDF-shaped URLs are opened in the app; dashboard URLs load into the MAIN
     * view; other http(s) URLs are opened externally.
     */
    fun handleWindowUrl(rawUrl: String) {
        val uri = Uri.parse(rawUrl)
        when {
            // The PDF test comes first because dashboard /docs/ URLs share the dashboard host. A
            // non-http(s) URL that is not a dashboard one is dropped.
            isPdfShaped(rawUrl) -> handlePdfLink(rawUrl)
            uri.host == "webapp.example" -> mainWebView?.loadUrl(rawUrl)
            uri.scheme == "http" || uri.scheme == "https" -> openExternal(uri)
        }
    }

    /**
     * Gatekeeper: PDF-shaped storage and dashboard /docs/ URLs are handled by the
     * app. Other dashboard pages navigate normally; other http(s) links open
     * externally.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // URLs without a host, such as about: or data:, load in place.
        val host = uri.host ?: return false
        val path = uri.path

        val isPdfLink = when (host) {
            "firebasestorage.googleapis.com" ->
                path?.contains("/o/") == true
            "webapp.example" ->
                path != null && path.startsWith("/docs/")
            else -> false
        }
        if (!isPdfLink) {
            // Dashboard pages load in place; other http(s) links open externally.
            return when {
                // Returning false lets the WebView navigate to the page itself.
                host == "webapp.example" -> false
                uri.scheme == "http" || uri.scheme == "https" -> {
                    openExternal(uri)
                    true
                }
                else -> false
            }
        }
        handlePdfLink(uri.toString())
        return true
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Failed subresources, such as an image, must not replace the whole page with the offline
        // screen.
        if (!request.isForMainFrame) return
        // Unknown errors don't trigger the offline page.
        if (error.errorCode == ERROR_UNKNOWN) return

        view.loadUrl("file:///android_asset/offline.html")
    }

    /** Open an external URL with the default handler. */
    private fun openExternal(uri: Uri) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri).apply {
                    // startActivity() from a non-Activity context requires a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        } catch (e: Exception) {
            // If no app can handle the URI, the failure is logged and the tap does nothing.
            Log.w("CPCSync", "No app to open $uri", e)
        }
    }

    /** Extract the Firebase Storage filePath key for indexed-PDF lookups. */
    private fun filePathKeyFromUrl(uri: Uri): String? {
        val host = uri.host ?: return null
        // Still encoded: each branch decodes it once.
        val path = uri.encodedPath ?: return null
        return when (host) {
            "firebasestorage.googleapis.com" -> {
                // The key is everything after the first "/o/". For example,
                // "/v0/b/bkt/o/manuals/a.pdf" gives "manuals/a.pdf".
                val segIdx = path.indexOf("/o/")
                if (segIdx < 0) return null
                try {
                    java.net.URLDecoder.decode(
                        path.substring(segIdx + "/o/".length),
                        "UTF-8",
                    )
                } catch (e: Exception) {
                    Log.w("CPCSync", "Failed to decode storage path", e)
                    null
                }
            }
            "webapp.example" ->
                if (path.startsWith("/docs/")) {
                    try {
                        // "/docs/manuals/a.pdf" gives "manuals/a.pdf", the same key form as the
                        // storage URLs.
                        java.net.URLDecoder.decode(path.removePrefix("/docs/"), "UTF-8")
                    } catch (e: Exception) {
                        Log.w("CPCSync", "Failed to decode docs path", e)
                        null
                    }
                } else null
            else -> null
        }
    }

    /** Open a local file if we have it, otherwise download on demand and open. */
    private fun handlePdfLink(rawUrl: String) {
        // If the URL gives no key or the index has no entry, meta is null. The download still
        // runs, without a doc id.
        val filePath = filePathKeyFromUrl(Uri.parse(rawUrl))
        val meta = filePath?.let { DocIndex.byFilePath(context, it) }
        val local = meta?.let { StorageManager.localFileFor(context, it) }
        if (local != null) {
            PdfViewer.open(context, local)
            return
        }

        Toast.makeText(context, "Downloading…", Toast.LENGTH_SHORT).show()
        scope.launch {
            // Only the fetch runs on IO. The viewer and the toast run back in scope's context.
            val file = withContext(Dispatchers.IO) { downloadToCache(rawUrl, meta?.id) }
            if (file != null) {
                PdfViewer.open(context, file)
            } else {
                Toast.makeText(
                    context,
                    "Download failed — check connection",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Pull a single PDF onto internal storage for immediate viewing. Writes to a
     * `.part` staging file and renames on success, so a partial download is never
     * left under the `<id>.pdf` name.
     */
    private fun downloadToCache(rawUrl: String, docId: String?): File? {
        return try {
            val dir = StorageManager.pdfDir(context)
            // Without a doc id, the name is the current time in milliseconds, so every such
            // download creates a new file.
            val target = File(dir, "${docId ?: System.currentTimeMillis()}.pdf")
            val part = File(dir, "${target.name}.part")
            val req = Request.Builder().url(rawUrl).get().build()
            Http.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                resp.body?.byteStream()?.use { input ->
                    FileOutputStream(part).use { output -> input.copyTo(output) }
                } ?: return null
            }
            // Replace any prior copy, then rename the staged file.
            if (target.exists()) target.delete()
            if (!part.renameTo(target)) {
                part.delete()
                return null
            }
            target
        } catch (e: Exception) {
            // Network and IO errors end here as null, which the caller reports as "Download
            // failed".
            Log.w("CPCSync", "On-demand PDF download failed", e)
            null
        }
    }
}
