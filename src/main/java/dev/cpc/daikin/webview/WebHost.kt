package dev.cpc.daikin.webview

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

/**
 * The host surface the web clients call back into; keeps these handlers
 * decoupled from the concrete activity.
 */
interface WebHost {
    /**
     * This is the context for pop-up WebViews and for JavaScript dialogs.
     */
    val hostActivity: AppCompatActivity
    val hostWebView: WebView
    val hostWebViewClient: DashboardWebViewClient

    /**
     * Only dashboard-origin requests arrive here. All others are already denied.
     */
    fun bridgeWebPermission(request: PermissionRequest)
    /**
     * The result goes straight back to WebView as onShowFileChooser's return value.
     */
    fun bridgeFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
    ): Boolean
}
