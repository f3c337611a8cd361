/*
 * Shows the settings screen in four sections: account sign-in, library and sync stats, push
 * notifications, and app version with an update check. Each bind method reads current state from
 * Prefs, AuthManager or StorageManager and re-wires its views, so it can run again to refresh.
 * onCreate binds every section, and onResume rebinds account and library only. Turning push on
 * asks for notification permission on Android 13 and up, then enablePush fetches the FCM token,
 * registers it in Firestore and stores it in Prefs; disablePush undoes these steps. Category
 * toggles are saved locally and sent to Firestore only once a token is stored.
 */
package dev.cpc.daikin.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.firebase.messaging.FirebaseMessaging
import dev.cpc.daikin.Prefs
import dev.cpc.daikin.R
import dev.cpc.daikin.auth.AuthManager
import dev.cpc.daikin.data.DocIndex
import dev.cpc.daikin.push.NotifCategories
import dev.cpc.daikin.push.PushIdentity
import dev.cpc.daikin.sync.FirestoreClient
import dev.cpc.daikin.sync.StorageManager
import dev.cpc.daikin.sync.SyncScheduler
import dev.cpc.daikin.update.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts. On
     * denial the pref is set to false and the section is rebound, which flips the switch back off
     * without firing its listener.
     */
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                enablePush()
            } else {
                Prefs.setPushEnabled(this, false)
                Toast.makeText(this, R.string.notif_permission_denied, Toast.LENGTH_SHORT).show()
                bindNotifications()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        bindAccount()
        bindLibrary()
        bindNotifications()
        bindApp()
    }

    override fun onResume() {
        super.onResume()
        bindAccount()     // may have signed in/out while we were away
        bindLibrary()     // storage stats may have changed
    }

    // ---- Account ----
    private fun bindAccount() {
        val signedIn = AuthManager.isSignedIn(this)
        findViewById<LinearLayout>(R.id.signedInBox).visibility = if (signedIn) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.signedOutBox).visibility = if (signedIn) View.GONE else View.VISIBLE

        if (signedIn) {
            findViewById<TextView>(R.id.accountEmail).text = AuthManager.currentEmail(this) ?: ""
            // Rebinding replaces the click listener rather than adding a second one, so repeated
            // bindAccount calls are harmless.
            findViewById<Button>(R.id.signOutButton).setOnClickListener {
                // Rebinding right after sign-out hides signedInBox and shows the sign-in form.
                AuthManager.signOut(this); bindAccount()
            }
        } else {
            val emailF = findViewById<EditText>(R.id.emailField)
            val passF = findViewById<EditText>(R.id.passwordField)
            findViewById<Button>(R.id.signInButton).setOnClickListener {
                val e = emailF.text.toString().trim()
                val p = passF.text.toString()
                if (e.isEmpty() || p.isEmpty()) {
                    Toast.makeText(this, "Enter email and password", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The coroutine is tied to the activity lifecycle. Any exception from signIn
                // becomes a toast with its message, and the steps after it are skipped.
                lifecycleScope.launch {
                    try {
                        AuthManager.signIn(this@SettingsActivity, e, p)
                        Toast.makeText(this@SettingsActivity, "Signed in", Toast.LENGTH_SHORT).show()
                        bindAccount()
                        // A sync is queued only after signIn returns without throwing.
                        SyncScheduler.enqueueNow(this@SettingsActivity)
                    } catch (ex: Exception) {
                        Toast.makeText(this@SettingsActivity, ex.message ?: "Sign-in failed", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    // ---- Library ----
    private fun bindLibrary() {
        val docs = DocIndex.all(this)
        val cached = StorageManager.cachedCount(this)
        val bytes = StorageManager.totalBytesUsed(this)
        findViewById<TextView>(R.id.libraryStats).text =
            "Documents: ${docs.size}   Cached: $cached"
        findViewById<TextView>(R.id.storageStats).text =
            "Storage: ${bytesToGb(bytes)} / 18.0 GB\n" +
            StorageManager.storageLocationLabel(this)

        val last = Prefs.lastSyncResult(this)
        findViewById<TextView>(R.id.lastSync).text =
            if (last != null) "Last sync: $last" else "Not synced yet"

        findViewById<Button>(R.id.syncNowButton).setOnClickListener {
            SyncScheduler.enqueueNow(this)
            Toast.makeText(this, "Sync started", Toast.LENGTH_SHORT).show()
        }

        val wifiSwitch = findViewById<MaterialSwitch>(R.id.wifiOnlySwitch)
        // The listener is detached before isChecked is restored, so showing the stored value does
        // not write the pref or reschedule sync on every resume.
        wifiSwitch.setOnCheckedChangeListener(null)
        wifiSwitch.isChecked = Prefs.wifiOnly(this)
        wifiSwitch.setOnCheckedChangeListener { _, isChecked ->
            Prefs.setWifiOnly(this, isChecked)
            // The schedule is rebuilt at once so the new Wi-Fi-only setting takes effect.
            SyncScheduler.reschedule(this)
        }
    }

    // ---- Notifications ----
    private fun bindNotifications() {
        val enabled = Prefs.pushEnabled(this)
        val cats = Prefs.pushCategories(this)
        val sw = findViewById<MaterialSwitch>(R.id.pushSwitch)
        sw.setOnCheckedChangeListener(null)
        sw.isChecked = enabled
        sw.setOnCheckedChangeListener { _, on ->
            if (on) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Prompt first; the token is fetched in the callback (granted path).
                    notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    enablePush()
                }
            } else {
                disablePush()
            }
        }

        val box = findViewById<LinearLayout>(R.id.notifCategoriesBox)
        // The box is cleared first so repeated binds do not stack duplicate checkboxes.
        box.removeAllViews()
        box.visibility = if (enabled) View.VISIBLE else View.GONE
        if (enabled) {
            for (cat in NotifCategories.ALL) {
                val cb = CheckBox(this).apply {
                    text = cat.label
                    setTextColor(0xFFCBD5E1.toInt())
                    // A category with no stored entry is shown as checked.
                    isChecked = cats[cat.key] ?: true
                    setOnCheckedChangeListener { _, checked -> onCategoryToggled(cat.key, checked) }
                }
                box.addView(cb)
            }
        }
    }

    /** Toggle one category: persist locally, then send the updated categories to Firestore. */
    private fun onCategoryToggled(key: String, checked: Boolean) {
        // Only the toggled key changes. All other stored entries are kept, and the full map is
        // saved and sent.
        val merged = Prefs.pushCategories(this).toMutableMap()
        merged[key] = checked
        Prefs.setPushCategories(this, merged)

        // With no stored token the choice is only saved locally. enablePush later reads
        // Prefs.pushCategories, so it still reaches Firestore on the next registration.
        val token = Prefs.lastFcmToken(this) ?: return  // not registered yet
        lifecycleScope.launch(Dispatchers.IO) {
            FirestoreClient(this@SettingsActivity).updateFcmCategories(token, merged)
        }
    }

    /** Notifications turned ON: get token, register it, store. */
    private fun enablePush() {
        Prefs.setPushEnabled(this, true)
        // The pref is set to true before the token arrives so the checkboxes appear at once. The
        // failure branch below sets it back to false and rebinds.
        bindNotifications()   // show category checkboxes immediately

        // Task completion listeners run on the main thread, so the toast and rebind here are on
        // the UI thread. The Firestore work is moved to IO.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful || task.result == null) {
                Prefs.setPushEnabled(this, false)
                Toast.makeText(this, R.string.notif_enable_failed, Toast.LENGTH_LONG).show()
                bindNotifications()
                return@addOnCompleteListener
            }
            val token = task.result!!
            val merged = Prefs.pushCategories(this)
            lifecycleScope.launch(Dispatchers.IO) {
                val fc = FirestoreClient(this@SettingsActivity)
                // prev is read before setLastFcmToken below, so it still holds the token from the
                // previous registration.
                val prev = Prefs.lastFcmToken(this@SettingsActivity)
                // If the token rotated since last time, delete the stale Firestore doc.
                if (prev != null && prev != token) fc.deleteFcmToken(prev)
                fc.upsertFcmToken(
                    token,
                    PushIdentity.displayName(this@SettingsActivity),
                    PushIdentity.email(this@SettingsActivity),
                    merged,
                    PushIdentity.userAgent()
                )
                // The token is recorded only after upsertFcmToken returns, so later category
                // updates target a document that was written.
                Prefs.setLastFcmToken(this@SettingsActivity, token)
            }
        }
    }

    /** Notifications turned OFF: remove this phone's Firestore doc and the token. */
    private fun disablePush() {
        Prefs.setPushEnabled(this, false)
        bindNotifications()
        // The token is captured before clearing so the coroutine can still delete its Firestore
        // document.
        val token = Prefs.lastFcmToken(this)
        Prefs.clearLastFcmToken(this)
        lifecycleScope.launch(Dispatchers.IO) {
            if (token != null) FirestoreClient(this@SettingsActivity).deleteFcmToken(token)
        }
        // After the token is deleted, the next enablePush fetches a fresh one and registers it.
        FirebaseMessaging.getInstance().deleteToken()
    }

    // ---- About / updates ----
    private fun bindApp() {
        findViewById<TextView>(R.id.versionText).text =
            "Version 1.0.9 (10)"
        findViewById<Button>(R.id.checkUpdatesButton).setOnClickListener {
            UpdateChecker.check(this, lifecycleScope, true)
        }
    }

    /**
     * Binary gigabytes with two decimals: 536870912 bytes / 1073741824 = 0.5, shown as "0.50 GB".
     */
    private fun bytesToGb(bytes: Long): String =
        "%.2f GB".format(bytes.toDouble() / (1024.0 * 1024.0 * 1024.0))
}
