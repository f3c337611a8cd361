/*
 * On Android 8.0 and later, checks whether this app may request package installs. If it may not,
 * it shows a hint, opens that setting for this package and returns without installing, so the
 * caller must run it again. Otherwise it turns the APK into a content URI under AUTHORITY and
 * starts the system installer with read access granted. Failures are logged and shown as a toast,
 * and nothing is reported back to the caller.
 */
package dev.cpc.daikin.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/** Hands a downloaded APK to the system installer via FileProvider. */
object ApkInstaller {

    /**
     * This must match the authority of the FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    const val AUTHORITY = "dev.cpc.daikin.fileprovider"

    fun install(context: Context, apk: File) {
        // Before Android 8.0 there is no per-app install permission to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            Toast.makeText(
                context,
                "Allow installing updates for CPC Production, then tap Check for updates again.",
                Toast.LENGTH_LONG,
            ).show()
            try {
                // NEW_TASK is required because the context passed in may not be an Activity.
                val i = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            } catch (e: Exception) {
                Log.w("CPCSync", "Cannot open unknown-sources settings", e)
            }
            return
        }
        try {
            // This throws if the file lies outside the provider's configured paths; the catch
            // below handles that.
            val uri = FileProvider.getUriForFile(context, AUTHORITY, apk)
            // The read grant lets the installer open the content URI, which is private to this
            // app.
            val i = Intent(Intent.ACTION_VIEW).setDataAndType(
                uri,
                "application/vnd.android.package-archive",
            ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        } catch (e: Exception) {
            Log.e("CPCSync", "APK install failed", e)
            Toast.makeText(context, "Update install failed", Toast.LENGTH_SHORT).show()
        }
    }
}
