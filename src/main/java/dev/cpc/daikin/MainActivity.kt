/*
 * Shows the dashboard web app in a WebView and lets that page reach Android features through the
 * WebHost callbacks: the web clients hand over camera or microphone requests and file pickers, and
 * this activity settles them. Each bridge keeps at most one pending request or callback in a field
 * until its result launcher fires, then clears it. Both launchers are property initializers, so
 * they are registered before onCreate, as the Activity Result API requires. Each onCreate also
 * loads the dashboard, schedules the periodic sync and runs an update check.
 */
package dev.cpc.daikin

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import dev.cpc.daikin.settings.SettingsActivity
import dev.cpc.daikin.sync.SyncScheduler
import dev.cpc.daikin.update.UpdateChecker
import dev.cpc.daikin.webview.DashboardWebChromeClient
import dev.cpc.daikin.webview.DashboardWebViewClient
import dev.cpc.daikin.webview.WebHost

/** The launcher screen: the production dashboard in a WebView, with a gear into Settings. */
class MainActivity : AppCompatActivity(), WebHost {

    override val hostActivity: AppCompatActivity get() = this
    /**
     * Assigned in onCreate; reading it or hostWebViewClient before then throws.
     */
    override lateinit var hostWebView: WebView
    override lateinit var hostWebViewClient: DashboardWebViewClient

    /**
     * Only one web permission request waits on the system dialog at a time; a newer one denies
     * this one first.
     */
    private var pendingPermission: PermissionRequest? = null
    private var pendingFiles: ValueCallback<Array<Uri>>? = null

    /**
     * Maps each web resource back to its Android permission and passes on only those the user
     * granted. For example, a request for video and audio where the user allows only CAMERA is
     * granted just RESOURCE_VIDEO_CAPTURE. If none are allowed, the request is denied.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val request = pendingPermission ?: return@registerForActivityResult
            // Cleared before granting or denying, so a later bridgeWebPermission call does not
            // deny a request that is already settled.
            pendingPermission = null
            val allowed = request.resources.filter { results[ANDROID_PERMISSION[it]] == true }
            if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
        }

    private val fileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pendingFiles?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
            pendingFiles = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        hostWebView = findViewById(R.id.webView)
        hostWebViewClient = DashboardWebViewClient(this, lifecycleScope).also { it.mainWebView = hostWebView }
        hostWebView.settings.apply {
            javaScriptEnabled = true
            // window.open() reaches DashboardWebChromeClient.onCreateWindow only with these.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        hostWebView.webViewClient = hostWebViewClient
        hostWebView.webChromeClient = DashboardWebChromeClient(this)
        hostWebView.loadUrl(DASHBOARD_URL)

        findViewById<View>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        SyncScheduler.schedulePeriodic(this)
        UpdateChecker.check(this, lifecycleScope, false)
    }

    override fun bridgeWebPermission(request: PermissionRequest) {
        // Only resources backed by an Android permission can be granted.
        val needed = request.resources.mapNotNull { ANDROID_PERMISSION[it] }.distinct()
        if (needed.isEmpty()) {
            request.deny()
            return
        }
        // The earlier request would otherwise never be answered, and the page waiting on it would
        // stay stuck.
        pendingPermission?.deny()
        pendingPermission = request
        permissionLauncher.launch(needed.toTypedArray())
    }

    override fun bridgeFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
    ): Boolean {
        // A chooser still open gets cancelled; WebView allows one at a time.
        pendingFiles?.onReceiveValue(null)
        pendingFiles = callback
        fileLauncher.launch(params.createIntent())
        // Returning true tells the WebView that the callback will be answered later, by
        // fileLauncher.
        return true
    }

    companion object {
        const val DASHBOARD_URL = "https://webapp.example/"

        /**
         * Only video and audio capture have an Android permission here; every other resource is
         * left out and cannot be granted.
         */
        private val ANDROID_PERMISSION = mapOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
        )
    }
}
