/*
 * Wraps one private SharedPreferences file with typed getters and setters for sync, push and
 * sign-in settings. Each accessor goes through get, which uses the application context, so callers
 * may pass any Context. Writes use apply, so later reads in the same process see them at once
 * while the disk write finishes in the background. Push categories are stored as a single JSON
 * object string.
 */
package dev.cpc.daikin

import android.content.Context
import android.content.SharedPreferences

import dev.cpc.daikin.push.NotifCategories

import org.json.JSONObject

/** Central SharedPreferences access. */
object Prefs {
    fun get(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("cpc_prefs", Context.MODE_PRIVATE)

    fun wifiOnly(context: Context): Boolean = get(context).getBoolean("wifi_only", false)
    fun setWifiOnly(context: Context, value: Boolean) {
        get(context).edit().putBoolean("wifi_only", value).apply()
    }

    fun lastSyncResult(context: Context): String? = get(context).getString("last_sync_result", null)
    fun setLastSyncResult(context: Context, value: String) {
        get(context).edit().putString("last_sync_result", value).apply()
    }

    fun pushEnabled(context: Context): Boolean = get(context).getBoolean("push_enabled", false)
    fun setPushEnabled(context: Context, value: Boolean) {
        get(context).edit().putBoolean("push_enabled", value).apply()
    }

    fun pushCategories(context: Context): Map<String, Boolean> {
        val s = get(context).getString("push_categories", null) ?: return NotifCategories.defaults()
        return try {
            val o = JSONObject(s)
            // Keys come from NotifCategories.ALL, not from the stored JSON, so a stored key
            // missing from ALL is dropped and a category missing from the JSON reads as true; e.g.
            // stored {"a":false} with ALL a, b gives a=false, b=true.
            NotifCategories.ALL.associate { it.key to o.optBoolean(it.key, true) }
        } catch (_: Exception) {
            // Unparseable stored JSON falls back to the defaults.
            NotifCategories.defaults()
        }
    }

    fun setPushCategories(context: Context, categories: Map<String, Boolean>) {
        val o = JSONObject()
        // Every entry of the map is written, even keys outside ALL, which pushCategories then
        // ignores.
        categories.forEach { (k, v) -> o.put(k, v) }
        get(context).edit().putString("push_categories", o.toString()).apply()
    }

    fun lastFcmToken(context: Context): String? = get(context).getString("fcm_token", null)
    fun setLastFcmToken(context: Context, token: String) {
        get(context).edit().putString("fcm_token", token).apply()
    }
    fun clearLastFcmToken(context: Context) {
        get(context).edit().remove("fcm_token").apply()
    }
}
