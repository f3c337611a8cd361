/*
 * Checks a remote JSON manifest for a newer build and, if the user agrees, downloads and installs
 * it. check runs fetch on the IO dispatcher and compares the manifest's versionCode with
 * BuildConfig.VERSION_CODE; only a strictly higher code leads to promptUpdate's dialog. Choosing
 * Update calls downloadAndInstall, which runs download on IO and hands the saved file to
 * ApkInstaller. Failures are logged and returned as null, so the user sees only toasts, and with
 * manual false a failed check or an up-to-date result stays silent.
 */
package dev.cpc.daikin.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import dev.cpc.daikin.BuildConfig
import dev.cpc.daikin.Http
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// Self-update. Fetches the version manifest, and if `versionCode` is
// newer than the running build, downloads the APK from `url` and hands
// it to the platform installer via ApkInstaller.
//
// Manifest shape:
//   {
//     "versionCode": 12,
//     "versionName": "0.3.0",
//     "url": "https://.../app.apk",
//     "notes": "Bug fixes…"
//   }
object UpdateChecker {

    private const val MANIFEST_URL =
        "https://updates.example/app/version.json"

    /**
     * Missing keys become 0 or empty strings, so a manifest without versionCode never counts as
     * newer than a build with a positive version code.
     */
    private data class Manifest(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val notes: String,
    )

    /**
     * Pull the manifest and prompt the user if a newer version is
     * available. Safe to call from main thread — all I/O runs on
     * Dispatchers.IO. Pass an Activity for dialog hosting and a
     * CoroutineScope tied to that Activity's lifecycle.
     */
    fun check(activity: Activity, scope: CoroutineScope, manual: Boolean) {
        scope.launch {
            val manifest = withContext(Dispatchers.IO) {
                fetch()
            }
            if (manifest == null) {
                if (manual) toast(activity, "Could not check for updates")
                return@launch
            }
            // Anything at or below the running build's version code is current.
            if (manifest.versionCode <= BuildConfig.VERSION_CODE) {
                if (manual) toast(activity, "You're up to date")
                return@launch
            }
            // The dialog needs a live window, so a result that arrives after the activity began
            // finishing is dropped.
            if (activity.isFinishing) return@launch
            promptUpdate(activity, scope, manifest)
        }
    }

    private fun fetch(): Manifest? {
        return try {
            // The current time in the query makes each request URL distinct, so a cached copy of
            // an older manifest is not returned.
            val url = "$MANIFEST_URL?t=${System.currentTimeMillis()}"
            val req = Request.Builder().url(url).get().build()
            // use closes the response on every path, including the early return null, which exits
            // fetch itself; an empty or malformed body makes JSONObject throw, and the catch turns
            // that into null.
            Http.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string().orEmpty()
                val j = JSONObject(body)
                Manifest(
                    versionCode = j.optInt("versionCode", 0),
                    versionName = j.optString("versionName", ""),
                    url = j.optString("url", ""),
                    notes = j.optString("notes", ""),
                )
            }
        } catch (e: Exception) {
            Log.w("CPCSync", "version.json fetch failed", e)
            null
        }
    }

    private fun promptUpdate(activity: Activity, scope: CoroutineScope, m: Manifest) {
        val msg = m.notes.ifEmpty { "A new version is available." }
        AlertDialog.Builder(activity)
            .setTitle("Update ${m.versionName} available")
            .setMessage(msg)
            .setPositiveButton("Update") { _, _ ->
                downloadAndInstall(activity, scope, m)
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun downloadAndInstall(activity: Activity, scope: CoroutineScope, m: Manifest) {
        // A manifest without url arrives here with an empty string, so the user gets a toast
        // instead of a failed request.
        if (m.url.isEmpty()) {
            toast(activity, "Update URL missing")
            return
        }
        // It cannot be cancelled, so it stays up until download returns and is dismissed on both
        // success and failure.
        val progress = AlertDialog.Builder(activity)
            .setTitle("Downloading update")
            .setMessage("Please wait…")
            .setCancelable(false)
            .create()
        progress.show()
        scope.launch {
            val apk = withContext(Dispatchers.IO) { download(activity, m.url) }
            progress.dismiss()
            if (apk == null) {
                toast(activity, "Update download failed")
                return@launch
            }
            ApkInstaller.install(activity, apk)
        }
    }

    private fun download(context: Context, url: String): File? {
        return try {
            // getExternalFilesDir returns null when external storage is unavailable, so the
            // internal files directory is used instead.
            val dir = context.getExternalFilesDir("updates") ?: context.filesDir
            val out = File(dir, "update.apk")
            // The body is written to the .part file and renamed only after the full copy, so
            // update.apk never holds a partial download.
            val part = File(dir, "update.apk.part")
            val req = Request.Builder().url(url).get().build()
            Http.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // Any earlier update.apk is removed before the rename; if the rename still fails,
                // the part file is deleted and null is returned.
                if (out.exists()) out.delete()
                if (!part.renameTo(out)) {
                    part.delete()
                    return null
                }
                out
            }
        } catch (e: Exception) {
            Log.w("CPCSync", "APK download failed", e)
            null
        }
    }

    private fun toast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
