/*
 * Signs in through Firebase's REST identity endpoints and keeps the id token, refresh token,
 * expiry time and email in the shared Prefs store. signIn stores a fresh set. getValidIdToken
 * returns the cached id token unless it is within five minutes of expiry; in that case it calls
 * refreshToken, which trades the refresh token for a new id token and stores the result.
 * refreshToken holds a lock and re-checks the cache, so callers that arrive together share one
 * network exchange. Sign-in state depends only on the stored refresh token.
 */
package dev.cpc.daikin.auth

import android.content.Context
import android.util.Log

import dev.cpc.daikin.Http
import dev.cpc.daikin.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Authenticates against Firebase using the Firebase REST API,
 * caches the tokens, and refreshes them when needed.
 *
 * If the token can't be refreshed, we throw AuthException asking the
 * user to sign in again.
 */
object AuthManager {

    /**
     * Carries a message fit to show the user; both the sign-in and refresh paths throw it.
     */
    class AuthException(message: String) : Exception(message)

    /**
     * Monitor for refreshToken; the blocking network call runs while it is held, on an IO thread.
     */
    private val refreshLock = Any()

    /**
     * Stays true after the id token expires, and after a failed refresh, because only signOut
     * removes the refresh token.
     */
    fun isSignedIn(context: Context): Boolean =
        Prefs.get(context).getString("refresh_token", null) != null

    fun currentEmail(context: Context): String? =
        Prefs.get(context).getString("email", null)

    fun signOut(context: Context) {
        Prefs.get(context).edit()
            .remove("id_token")
            .remove("refresh_token")
            .remove("token_expiry")
            .remove("email")
            .apply()
    }

    /** Signs in with email/password using the Firebase REST endpoint. */
    suspend fun signIn(context: Context, email: String, password: String) =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("returnSecureToken", true)
                .toString()
                .toRequestBody(JSON)

            val req = Request.Builder()
                .url("https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key=YOUR_FIREBASE_API_KEY")
                .post(body)
                .build()

            Http.client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                // Uses Firebase's error.message when the body has one, else the HTTP status, e.g.
                // "HTTP 500".
                if (!res.isSuccessful) {
                    val msg = runCatching {
                        JSONObject(text).getJSONObject("error").getString("message")
                    }.getOrNull() ?: "HTTP ${res.code}"
                    throw AuthException(msg)
                }
                val json = JSONObject(text)
                val idToken = json.getString("idToken")
                val refresh = json.getString("refreshToken")
                // expiresIn arrives as a string of seconds; a non-numeric value makes toLong
                // throw.
                val expiresIn = json.optString("expiresIn", "3600").toLong()
                // Falls back to the email as typed.
                val userEmail = json.optString("email", email)
                store(context, idToken, refresh, expiresIn, userEmail)
            }
        }

    /** Returns a valid id_token, refreshing if it's about to expire. */
    suspend fun getValidIdToken(context: Context): String = withContext(Dispatchers.IO) {
        val p = Prefs.get(context)
        val expiry = p.getLong("token_expiry", 0L)
        val current = p.getString("id_token", null)
        // 300_000 ms is a five-minute margin: with expiry at 10:00:00 and the time now 09:56, it
        // refreshes. A missing expiry reads as 0 and always refreshes.
        if (current != null && System.currentTimeMillis() < expiry - 300_000) current
        else refreshToken(context)
    }

    /** [rejected]: a token the server just refused, so it is refreshed even if it looks unexpired. */
    suspend fun refreshToken(context: Context, rejected: String? = null): String = withContext(Dispatchers.IO) {
        synchronized(refreshLock) {
            val p = Prefs.get(context)
            // Re-check after acquiring the lock (another thread may have refreshed).
            val expiry = p.getLong("token_expiry", 0L)
            val current = p.getString("id_token", null)
            // A cached token equal to rejected is refreshed even if unexpired; if another thread
            // has already replaced it, the newer token is returned.
            if (current != null && current != rejected && System.currentTimeMillis() < expiry - 300_000) return@withContext current

            val refresh = p.getString("refresh_token", null)
                ?: throw AuthException("Not signed in")

            val form = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refresh)
                .build()

            val req = Request.Builder()
                .url("https://securetoken.googleapis.com/v1/token?key=YOUR_FIREBASE_API_KEY")
                .post(form)
                .build()

            Http.client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) {
                    Log.w("CPCSync", "Token refresh failed: HTTP ${res.code} $text")
                    // On failure the stored tokens stay in place.
                    throw AuthException("Session expired, please sign in again")
                }
                val json = JSONObject(text)
                val newId = json.getString("id_token")
                // The refresh endpoint uses snake_case keys; when no new refresh token comes back,
                // the old one is kept.
                val newRefresh = json.optString("refresh_token", refresh)
                val expiresIn = json.optString("expires_in", "3600").toLong()
                // Passes the stored email back so store does not clear it; null leaves it
                // untouched.
                store(context, newId, newRefresh, expiresIn, p.getString("email", null))
                newId
            }
        }
    }

    private fun store(
        context: Context,
        idToken: String,
        refreshToken: String,
        expiresInSeconds: Long,
        email: String?
    ) {
        val editor = Prefs.get(context).edit()
            .putString("id_token", idToken)
            .putString("refresh_token", refreshToken)
            .putLong("token_expiry", System.currentTimeMillis() + expiresInSeconds * 1000L)
        if (email != null) editor.putString("email", email)
        editor.apply()
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()
}
