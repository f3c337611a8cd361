package dev.cpc.daikin.sync

import android.content.Context
import android.util.Log
import dev.cpc.daikin.Http
import dev.cpc.daikin.auth.AuthManager
import dev.cpc.daikin.data.DocMeta
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client over the Firestore REST API. Most calls use the signed-in
 * user's Firebase ID token; FCM-token writes go through the commit endpoint
 * with the API key and add the ID token when the user is signed in.
 *
 * What lives where:
 *   - Reading the production_docs collection (what documents exist,
 *     their file_path + download_url in Storage, their archived flag)
 *   - Marking a doc as synced on this device (array-union on
 *     synced_devices)
 *   - Registering this device in the devices collection
 *   - Managing FCM push-tokens (create/update/delete)
 */
class FirestoreClient(private val context: Context) {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * A new formatter on each call because SimpleDateFormat is not thread-safe; output is UTC with
     * a literal Z, e.g. 0 formats as "1970-01-01T00:00:00.000Z".
     */
    private fun iso8601(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))

    /** Runs the request with the current ID token, retrying once with a refreshed token on HTTP 401. */
    private suspend fun authed(build: (String) -> Request): Response = withContext(Dispatchers.IO) {
        val token = AuthManager.getValidIdToken(context)
        val call = Http.client.newCall(build(token))
        val first = call.execute()
        if (first.code != 401) return@withContext first
        // Close the rejected response before retrying so its connection is released.
        first.close()
        val refreshed = AuthManager.refreshToken(context, rejected = token)
        Http.client.newCall(build(refreshed)).execute()
    }

    suspend fun listProductionDocs(): List<DocMeta> = withContext(Dispatchers.IO) {
        // Firestore's REST "runQuery" lists the docs under the collection.
        val q = JSONObject()
            .put("structuredQuery", JSONObject()
                .put("from", JSONArray().put(JSONObject().put("collectionId", "production_docs"))))
        val body = q.toString().toRequestBody(JSON)
        authed { token ->
            Request.Builder()
                .url("https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents:runQuery")
                .addHeader("Authorization", "Bearer $token")
                .post(body)
                .build()
        }.use { resp ->
            val text = resp.body?.string().orEmpty()
            // The response body is logged before throwing so the Firestore error message is kept.
            if (!resp.isSuccessful) {
                Log.w("CPCSync", "listProductionDocs failed: HTTP ${resp.code} $text")
                throw RuntimeException("Firestore query failed: HTTP ${resp.code}")
            }
            parseRunQuery(text)
        }
    }

    private fun parseRunQuery(text: String): List<DocMeta> {
        val out = mutableListOf<DocMeta>()
        val arr = JSONArray(text)
        for (i in 0 until arr.length()) {
            val row = arr.getJSONObject(i)
            // runQuery returns one row per result, and rows without a "document" are skipped, so
            // an empty collection yields an empty list.
            val doc = row.optJSONObject("document") ?: continue
            val name = doc.optString("name")
            // The document id is the last path segment of the full resource name.
            val docId = name.substringAfterLast('/')
            val f = doc.optJSONObject("fields") ?: JSONObject()
            out.add(DocMeta(
                id = docId,
                title = f.strField("title"),
                station = f.strField("station"),
                filePath = f.strField("file_path"),
                downloadUrl = f.strField("download_url"),
                size = f.longField("size"),
                uploadedAtMillis = f.timestampField("uploaded_at"),
                archived = f.boolField("archived"),
            ))
        }
        return out
    }

    /**
     * A missing field, or one that is not a string, reads as "", never null.
     */
    private fun JSONObject.strField(key: String): String =
        optJSONObject(key)?.optString("stringValue") ?: ""

    private fun JSONObject.longField(key: String): Long {
        val o = optJSONObject(key) ?: return 0
        // Firestore sends int64 values as strings in integerValue. A doubleValue is truncated
        // toward zero, e.g. 1536.9 becomes 1536. A missing field gives 0.
        return o.optString("integerValue").toLongOrNull()
            ?: if (o.has("doubleValue")) o.optDouble("doubleValue", 0.0).toLong() else 0L
    }

    private fun JSONObject.boolField(key: String): Boolean =
        optJSONObject(key)?.optBoolean("booleanValue") ?: false

    private fun JSONObject.timestampField(key: String): Long =
        optJSONObject(key)?.optString("timestampValue")?.let {
            // Parse loosely, falling back to 0 on any format problem.
            // Strip sub-millisecond precision that SimpleDateFormat doesn't grok.
            val normalized = it.replace(Regex("""(\.\d{3})\d+Z$"""), "$1Z")
            runCatching {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(normalized)?.time
            }.getOrNull() ?: runCatching {
                // Fallback for timestamps with no fractional part; anything else yields 0.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(normalized)?.time
            }.getOrNull() ?: 0L
        } ?: 0L

    /**
     * Writes this device's label, last-seen time and platform to
     * devices/{deviceId}.
     */
    suspend fun registerDevice(deviceId: String, label: String) = withContext(Dispatchers.IO) {
        val fields = JSONObject()
            .put("label", JSONObject().put("stringValue", label))
            .put("last_seen", JSONObject().put("timestampValue", iso8601(System.currentTimeMillis())))
            .put("platform", JSONObject().put("stringValue", "android"))
        val body = JSONObject().put("fields", fields).toString().toRequestBody(JSON)
        authed { token ->
            Request.Builder()
                .url("https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents/devices/$deviceId?updateMask.fieldPaths=label&updateMask.fieldPaths=last_seen&updateMask.fieldPaths=platform")
                .addHeader("Authorization", "Bearer $token")
                .patch(body)
                .build()
        }.use { resp ->
            if (!resp.isSuccessful) {
                // Failure is only logged, and registration errors do not reach the caller.
                Log.w("CPCSync", "registerDevice failed: HTTP ${resp.code} ${resp.body?.string()}")
            }
        }
    }

    // ── FCM tokens ────────────────────────────────────────────────────────
    // fcm_tokens writes go through the commit endpoint with the API key,
    // adding the user's ID token when signed in.

    private fun fcmDocName(token: String) =
        "projects/your-project-id/databases/(default)/documents/fcm_tokens/$token"

    private fun catMapValue(categories: Map<String, Boolean>): JSONObject {
        val fields = JSONObject()
        // Each category becomes a booleanValue. An empty map still sends an empty mapValue, which
        // clears the stored categories.
        for ((k, v) in categories) fields.put(k, JSONObject().put("booleanValue", v))
        return JSONObject().put("mapValue", JSONObject().put("fields", fields))
    }

    private suspend fun commitFcm(writes: JSONObject): Boolean = withContext(Dispatchers.IO) {
        val url = "https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents:commit?key=YOUR_API_KEY"
        val body = writes.toString().toRequestBody(JSON)
        // Send the user's ID token when signed in; otherwise, or if fetching
        // it fails, the request goes out with the API key only.
        val idToken = try {
            if (AuthManager.isSignedIn(context)) AuthManager.getValidIdToken(context) else null
        } catch (e: Exception) { null }
        val req = Request.Builder()
            .url(url)
            .apply { if (idToken != null) addHeader("Authorization", "Bearer $idToken") }
            .post(body)
            .build()
        // A non-2xx status returns false; network exceptions from execute() still propagate.
        Http.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w("CPCSync", "commitFcm failed: HTTP ${resp.code} ${resp.body?.string()}")
                return@withContext false
            }
            true
        }
    }

    /** Upsert this device's FCM token into fcm_tokens/{token}. */
    suspend fun upsertFcmToken(
        token: String,
        name: String,
        email: String?,
        categories: Map<String, Boolean>,
        userAgent: String,
    ): Boolean {
        val fields = JSONObject()
            .put("name", JSONObject().put("stringValue", name))
            .put("categories", catMapValue(categories))
            .put("createdAt", JSONObject().put("timestampValue", iso8601(System.currentTimeMillis())))
            .put("userAgent", JSONObject().put("stringValue", userAgent))
        if (!email.isNullOrEmpty()) fields.put("email", JSONObject().put("stringValue", email))
        // No updateMask, so this replaces every field on the doc. A null or empty email removes
        // any stored email, and createdAt is reset on each upsert.
        val write = JSONObject().put("update",
            JSONObject().put("name", fcmDocName(token))
                .put("fields", fields))
        val writes = JSONObject().put("writes", JSONArray().put(write))
        return commitFcm(writes)
    }

    /** Update just the categories map for an existing FCM-token doc. */
    suspend fun updateFcmCategories(token: String, categories: Map<String, Boolean>): Boolean {
        val write = JSONObject().put("update",
            JSONObject().put("name", fcmDocName(token))
                .put("fields", JSONObject().put("categories", catMapValue(categories))))
            .put("updateMask", JSONObject().put("fieldPaths", JSONArray().put("categories")))
        val writes = JSONObject().put("writes", JSONArray().put(write))
        return commitFcm(writes)
    }

    /** Deletes the fcm_tokens/{token} doc. */
    suspend fun deleteFcmToken(token: String): Boolean {
        val write = JSONObject().put("delete", fcmDocName(token))
        val writes = JSONObject().put("writes", JSONArray().put(write))
        return commitFcm(writes)
    }

    /** Appends this device id to the doc's synced_devices array via commit. */
    suspend fun markSynced(docId: String, deviceId: String) = withContext(Dispatchers.IO) {
        val docPath = "projects/your-project-id/databases/(default)/documents/production_docs/$docId"
        // appendMissingElements adds the id only if it isn't already in the array.
        val write = JSONObject()
            .put("document", docPath)
            .put("fieldTransforms", JSONArray().put(
                JSONObject().put("fieldPath", "synced_devices")
                    .put("appendMissingElements", JSONObject().put("values",
                        JSONArray().put(JSONObject().put("stringValue", deviceId)))),
            ))
        // The write is a transform only, so no other fields of the production doc are changed.
        val body = JSONObject().put("writes", JSONArray().put(JSONObject().put("transform", write)))
            .toString().toRequestBody(JSON)
        authed { token ->
            Request.Builder()
                .url("https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents:commit")
                .addHeader("Authorization", "Bearer $token")
                .post(body)
                .build()
        }.use { resp ->
            if (!resp.isSuccessful) {
                // Failure is only logged, and the caller cannot tell whether the mark was
                // recorded.
                Log.w("CPCSync", "markSynced($docId) failed: HTTP ${resp.code} ${resp.body?.string()}")
            }
        }
    }
}
