/*
 * Holds one catalogue entry and converts it to and from a JSONObject using the same keys, which
 * DocIndex uses to save and restore its list.
 */
package dev.cpc.daikin.data

import org.json.JSONObject

/** Cached metadata about a downloadable documentation file. */
data class DocMeta(
    val id: String, val title: String, val station: String,
    val filePath: String,
    val downloadUrl: String,
    val size: Long, val uploadedAtMillis: Long,
    val archived: Boolean,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("station", station)
        .put("filePath", filePath)
        .put("downloadUrl", downloadUrl)
        .put("size", size).put("uploadedAtMillis", uploadedAtMillis)
        .put("archived", archived)

    companion object {
        // Reads with opt getters, so missing keys give defaults instead of throwing: 0 for size
        // and uploadedAtMillis, false for archived.
        fun fromJson(o: JSONObject): DocMeta = DocMeta(
            id = o.optString("id"),
            title = o.optString("title"),
            station = o.optString("station"), filePath = o.optString("filePath"),
            downloadUrl = o.optString("downloadUrl"), size = o.optLong("size"),
            uploadedAtMillis = o.optLong("uploadedAtMillis"),
            archived = o.optBoolean("archived", false),
        )
    }
}
