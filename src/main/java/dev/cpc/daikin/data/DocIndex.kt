/*
 * Holds the document catalogue as an in-memory list of DocMeta. The list is read lazily, once,
 * from a JSON array file, and replaceAll rewrites that file whole. All access to the list and the
 * loaded flag goes through one lock.
 */
package dev.cpc.daikin.data

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray

/** Local cache of the downloadable document catalogue, persisted to filesDir/doc-index.json. */
object DocIndex {

    private val lock = Any()
    private var loaded = false
    private var docs: List<DocMeta> = emptyList()

    private fun file(context: Context): File = File(context.applicationContext.filesDir, "doc-index.json")

    fun ensureLoaded(context: Context) {
        synchronized(lock) {
            if (loaded) return
            // Set before reading, so a missing or corrupt file is tried only once and the index
            // stays empty until replaceAll.
            loaded = true
            val f = file(context)
            if (!f.exists()) return
            try {
                val arr = JSONArray(f.readText())
                docs = (0 until arr.length()).map { DocMeta.fromJson(arr.getJSONObject(it)) }
            } catch (e: Exception) {
                Log.w("CPCSync", "Failed to load doc-index.json", e)
                docs = emptyList()
            }
        }
    }

    fun all(context: Context): List<DocMeta> {
        ensureLoaded(context)
        synchronized(lock) { return docs }
    }

    fun byId(context: Context, id: String): DocMeta? {
        ensureLoaded(context)
        // With duplicate ids, the first entry in list order wins.
        synchronized(lock) { return docs.firstOrNull { it.id == id } }
    }

    fun byFilePath(context: Context, filePath: String): DocMeta? {
        ensureLoaded(context)
        synchronized(lock) { return docs.firstOrNull { it.filePath == filePath } }
    }

    /** Atomically replace the whole index with [list] and persist to disk. */
    fun replaceAll(context: Context, list: List<DocMeta>) {
        synchronized(lock) {
            docs = list
            // Marks loaded so a later ensureLoaded cannot overwrite this list with the file's
            // contents.
            loaded = true
            val arr = JSONArray()
            list.forEach { arr.put(it.toJson()) }
            try {
                // If writing fails, only a warning is logged: memory holds the new list while the
                // file keeps the old one.
                file(context).writeText(arr.toString())
            } catch (e: Exception) {
                Log.w("CPCSync", "Failed to persist doc-index.json", e)
            }
        }
    }
}
