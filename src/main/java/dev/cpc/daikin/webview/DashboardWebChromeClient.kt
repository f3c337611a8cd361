/*
 * Routes the dashboard WebView's browser-chrome callbacks to the activity behind a WebHost.
 * Permission requests are checked against the page origin before the host sees them, and file
 * chooser calls pass straight through. A window.open pop-up gets a throwaway WebView that forwards
 * its first navigation to the host's DashboardWebViewClient.handleWindowUrl and then destroys
 * itself. JavaScript alert, confirm and prompt become AlertDialogs on the host activity, and every
 * button or back-press completes the JsResult so the page's script can continue.
 */
package dev.cpc.daikin.webview

import android.net.Uri
import android.os.Message
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

/**
 * Handles the dashboard web chrome — permissions, file chooser, pop-ups,
 * and JavaScript dialogs — delegating to [host].
 */
class DashboardWebChromeClient(private val host: WebHost) : WebChromeClient() {

    /**
     * Passes the request to the host only when it came from the dashboard's
     * own origin. Any other origin is denied.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val origin = request.origin
        // The host match is exact, so a null origin or a subdomain such as x.webapp.example is
        // denied as well.
        if (origin?.host != "webapp.example") {
            request.deny()
            return
        }
        host.bridgeWebPermission(request)
    }

    /** Bridges the web `<input type="file">` to the activity's file picker. */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean = host.bridgeFileChooser(filePathCallback, fileChooserParams)

    /**
     * Intercept window.open(): the pop-up gets a temporary WebViewClient that
     * routes its navigation through [DashboardWebViewClient.handleWindowUrl]
     * and then destroys the pop-up. Returning true tells WebKit the app owns
     * the new window.
     */
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        val popup = WebView(host.hostActivity)
        popup.settings.javaScriptEnabled = true
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                popupView: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // The pop-up never renders a page: its first navigation is handed to the main
                // client, and returning true stops the pop-up from loading it.
                host.hostWebViewClient.handleWindowUrl(request.url.toString())
                popupView.destroy()
                return true
            }

            // This older overload does the same forwarding as the request-based one above.
            @Deprecated("Kept for API < 24 callers")
            override fun shouldOverrideUrlLoading(popupView: WebView, url: String): Boolean {
                host.hostWebViewClient.handleWindowUrl(url)
                popupView.destroy()
                return true
            }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        // WebKit only gets the new window once the pop-up is placed in the transport and the
        // message is sent; skipping this leaves window.open without a window.
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Render alert()/confirm()/prompt() as real dialogs bound to the host
     * activity.
     */
    override fun onJsAlert(
        view: WebView,
        url: String?,
        message: String?,
        result: JsResult,
    ): Boolean {
        AlertDialog.Builder(host.hostActivity)
            .setMessage(message ?: "")
            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
            .setOnCancelListener { result.cancel() }
            .setCancelable(true)
            .show()
        // Returning true means the app owns the dialog, so WebView shows none of its own and waits
        // for confirm or cancel.
        return true
    }

    override fun onJsConfirm(
        view: WebView,
        url: String?,
        message: String?,
        result: JsResult,
    ): Boolean {
        // OK makes confirm() return true in the page, while Cancel or a back-press makes it return
        // false.
        AlertDialog.Builder(host.hostActivity)
            .setMessage(message ?: "")
            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
            .setOnCancelListener { result.cancel() }
            .setCancelable(true)
            .show()
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult,
    ): Boolean {
        val activity = host.hostActivity
        val input = EditText(activity).apply { setText(defaultValue ?: "") }
        // Converts 16dp to pixels: at density 2.0 this gives 32 px side padding and 16 px top
        // padding.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val holder = FrameLayout(activity).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(activity)
            .setMessage(message ?: "")
            .setView(holder)
            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
            .setOnCancelListener { result.cancel() }
            .setCancelable(true)
            .show()
        return true
    }
}
