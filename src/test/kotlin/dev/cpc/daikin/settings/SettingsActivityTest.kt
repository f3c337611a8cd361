/*
 * Robolectric tests that drive SettingsActivity through its views and check what each action
 * leaves behind: view text, toasts, WorkManager unique work, files in app storage, preferences,
 * and the documents and requests the inherited server records. Each test first sets up state such
 * as index entries, local files, server data or a session. It then calls open(), and every view
 * helper reads from the activity that call built, so open() must come first. Server state is read
 * only inside server.edit.
 */
package dev.cpc.daikin.settings

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import dev.cpc.daikin.AppTest
import dev.cpc.daikin.Prefs
import dev.cpc.daikin.R
import dev.cpc.daikin.auth.AuthManager
import dev.cpc.daikin.data.DocIndex
import dev.cpc.daikin.data.DocMeta
import dev.cpc.daikin.sync.StorageManager
import dev.cpc.daikin.sync.SyncEngine
import dev.cpc.daikin.sync.SyncWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : AppTest() {

    /**
     * Lateinit, so any helper that reaches activity before open() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<SettingsActivity>
    private val activity get() = controller.get()

    private fun open(): SettingsActivity {
        // setup() runs create, start, postCreate, resume and visible, so views are filled before a
        // test reads them.
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        return activity
    }

    /**
     * findViewById gives null for an id missing from the layout, and these helpers then throw a
     * NullPointerException instead of returning a default.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Null when the server has no document at that path; otherwise a copy rebuilt from toString
     * under the server's lock, so later server writes don't change it.
     */
    private fun fields(path: String) = server.edit { documents[path]?.let { JSONObject(it.toString()) } }

    @Test
    fun showsLibraryFiguresAndVersion() {
        // There are three index entries, but files are written below only for a and b, so the
        // expected figures are 3 documents and 2 cached.
        DocIndex.replaceAll(app, listOf("a", "b", "c").map { DocMeta(it, it, "", "$it.pdf", "", 0, 0, false) })
        File(StorageManager.pdfDir(app), "a.pdf").writeText("a")
        File(StorageManager.pdfDir(app), "b.pdf").writeText("b")
        Prefs.setLastSyncResult(app, "Downloaded 2, failed 0")
        open()
        assertEquals("Documents: 3   Cached: 2", text(R.id.libraryStats))
        // The two one-byte files round to 0.00 GB; only the start is compared because the text
        // goes on with internal-storage figures.
        assertTrue(text(R.id.storageStats).startsWith("Storage: 0.00 GB / 18.0 GB\nInternal"))
        assertEquals("Last sync: Downloaded 2, failed 0", text(R.id.lastSync))
        assertEquals("Version 1.0.9 (10)", text(R.id.versionText))
    }

    @Test
    fun signsInAndOut() {
        open()
        // With both fields empty the activity refuses locally, and the empty served list shows
        // that no request left the app.
        click(R.id.signInButton)
        assertEquals("Enter email and password", toast())
        assertTrue(server.edit { served.isEmpty() })

        // The server looks emails up exactly and answers EMAIL_NOT_FOUND for unknown ones, so
        // getting INVALID_PASSWORD shows the padded email was trimmed before sending; accountEmail
        // later shows the trimmed form too.
        activity.findViewById<EditText>(R.id.emailField).setText(" operator@cpc.example ")
        activity.findViewById<EditText>(R.id.passwordField).setText("wrong")
        click(R.id.signInButton)
        waitUntil("the server's refusal") { toast() == "INVALID_PASSWORD" }
        assertFalse(AuthManager.isSignedIn(app))

        activity.findViewById<EditText>(R.id.passwordField).setText("line7-shift-b")
        click(R.id.signInButton)
        waitUntil("sign-in") { shown(R.id.signedInBox) }
        assertFalse(shown(R.id.signedOutBox))
        assertEquals("operator@cpc.example", text(R.id.accountEmail))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("pdf-sync-oneshot").get().size)

        click(R.id.signOutButton)
        assertTrue(shown(R.id.signedOutBox))
        assertFalse(AuthManager.isSignedIn(app))
    }

    @Test
    fun syncNowDownloadsLiveDocumentsAndCleansUp() {
        signIn()
        val dir = StorageManager.pdfDir(app)
        File(dir, "left-the-index.pdf").writeText("old")
        File(dir, "qc-weld-204.pdf.part").writeText("interrupted")
        open()
        click(R.id.syncNowButton)
        val wm = WorkManager.getInstance(app)
        val id = wm.getWorkInfosForUniqueWork("pdf-sync-oneshot").get().single().id
        // The test driver holds the work until its constraints are declared met; without this the
        // worker never starts and the wait times out.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        waitUntil("the sync worker") { wm.getWorkInfoById(id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(id).get()!!.state)
        // Before Android 12 the expedited run starts as a foreground service with the worker's own notification.
        val foreground = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().getForegroundInfo() }
        assertEquals(SyncWorker.NOTIF_ID, foreground.notificationId)

        // The index is read from the file the app persists, so this checks what reached disk:
        // three entries, though only two PDFs stay in dir.
        val index = org.json.JSONArray(File(app.filesDir, "doc-index.json").readText())
        assertEquals(3, index.length())
        assertEquals(setOf("qc-weld-204.pdf", "wi-press-101.pdf"), dir.list()!!.toSet())
        server.edit {
            assertTrue(objects["manuals/wi-press-101.pdf"]!!.contentEquals(File(dir, "wi-press-101.pdf").readBytes()))
        }
        // synced_devices is a Firestore arrayValue of string ids; its first id must name a devices
        // document whose platform is android.
        val device = fields("production_docs/wi-press-101")!!.getJSONObject("synced_devices")
            .getJSONObject("arrayValue").getJSONArray("values").getJSONObject(0).getString("stringValue")
        assertEquals("android", fields("devices/$device")!!.getJSONObject("platform").getString("stringValue"))
        assertNull(fields("production_docs/wi-paint-090")!!.optJSONObject("synced_devices"))

        // The worker finished after the activity was resumed, so the test pauses and resumes it
        // before expecting the stored result on screen.
        controller.pause().resume()
        assertEquals("Last sync: Downloaded 2, failed 0", text(R.id.lastSync))
    }

    @Test
    fun syncNeedsSignInAndRefreshesAStaleToken() {
        assertEquals(SyncEngine.Status.NOT_SIGNED_IN, runBlocking { SyncEngine.runSync(app) }.status)
        assertTrue(server.edit { served.isEmpty() })

        signIn()
        // Refresh tokens stay good, so the first Firestore call is refused with 401, and the sync
        // can only finish through the securetoken refresh checked below.
        server.expireIdTokens()
        val result = runBlocking { SyncEngine.runSync(app) }
        assertEquals(SyncEngine.Status.OK, result.status)
        assertEquals(2, result.downloaded)
        assertTrue(server.edit { "POST securetoken.googleapis.com/v1/token" in served })
        // The index keeps each upload time, whatever precision the timestamp has.
        assertEquals(1796303142250L, DocIndex.byId(app, "qc-weld-204")!!.uploadedAtMillis)
        // The first value has a 250 ms fraction and the second has none.
        assertEquals(1749632400000L, DocIndex.byId(app, "wi-paint-090")!!.uploadedAtMillis)
    }

    @Test
    fun wifiOnlyReschedulesThePeriodicSync() {
        open()
        fun network() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pdf-sync").get().single().constraints.requiredNetworkType
        click(R.id.wifiOnlySwitch)
        assertEquals(NetworkType.UNMETERED, network())
        click(R.id.wifiOnlySwitch)
        assertEquals(NetworkType.CONNECTED, network())
    }

    @Test
    fun pushRegistersUpdatesAndRemovesTheToken() {
        signIn()
        // Granting the permission up front means enabling push asks for nothing; the next test
        // covers the request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        click(R.id.pushSwitch)
        waitUntil("token upload") { Prefs.lastFcmToken(app) != null }
        val token = Prefs.lastFcmToken(app)!!
        val doc = fields("fcm_tokens/$token")!!
        assertEquals("operator@cpc.example", doc.getJSONObject("email").getString("stringValue"))
        assertTrue(doc.getJSONObject("name").getString("stringValue").isNotEmpty())
        assertTrue(doc.getJSONObject("userAgent").getString("stringValue").startsWith("CPCProduction/1.0.9"))
        val cats = doc.getJSONObject("categories").getJSONObject("mapValue").getJSONObject("fields")
        assertEquals(3, cats.length())

        // The test takes the first check box in notifCategoriesBox to be new_docs; clicking it
        // unchecks it.
        val first = activity.findViewById<LinearLayout>(R.id.notifCategoriesBox).getChildAt(0) as CheckBox
        first.performClick()
        fun category() = fields("fcm_tokens/$token")!!.getJSONObject("categories").getJSONObject("mapValue")
            .getJSONObject("fields").getJSONObject("new_docs").getBoolean("booleanValue")
        waitUntil("category update") { !category() }
        // The server replaces the whole document on a write without a field mask, so a surviving
        // userAgent shows the category change was sent masked.
        assertTrue(fields("fcm_tokens/$token")!!.has("userAgent"))

        click(R.id.pushSwitch)
        waitUntil("token removal") { fields("fcm_tokens/$token") == null }
        assertNull(Prefs.lastFcmToken(app))
        // The token was deleted, so FirebaseMessaging mints a different one on this read.
        assertNotEquals(token, FirebaseMessaging.getInstance().token.result)
    }

    @Test
    fun deniedNotificationPermissionTurnsPushBackOff() {
        open()
        click(R.id.pushSwitch)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // Robolectric records the permission request without answering it, so the test delivers
        // the denial itself with the recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Notification permission denied", toast())
        assertFalse(activity.findViewById<com.google.android.material.materialswitch.MaterialSwitch>(R.id.pushSwitch).isChecked)
        assertFalse(Prefs.pushEnabled(app))
    }

    @Test
    fun checkForUpdatesOffersAndInstallsANewerVersion() {
        open()
        // This equals the installed versionCode 10 shown in the version text, so no update is
        // offered.
        server.edit { versionManifest.put("versionCode", 10) }
        click(R.id.checkUpdatesButton)
        waitUntil("up-to-date toast") { toast() == "You're up to date" }

        server.edit { versionManifest.put("versionCode", 11) }
        // Clicks, waits for the dialog, accepts it and returns the next started activity;
        // nextStartedActivity removes the intent it returns, so each call sees only its own.
        fun update(): Intent {
            click(R.id.checkUpdatesButton)
            waitUntil("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Update 1.1.0 available", shadowOf(dialog).title)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            var started: Intent? = null
            waitUntil("installer") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
            return started!!
        }
        // Robolectric starts with package installs not allowed, so accepting the update opens the
        // unknown-sources settings screen.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, update().action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Now that installs are allowed, the downloaded APK goes to the installer through the
        // app's FileProvider with read access granted.
        val install = update()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("dev.cpc.daikin.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("stand-in APK 1.1.0", File(app.getExternalFilesDir("updates"), "update.apk").readText())
    }
}
