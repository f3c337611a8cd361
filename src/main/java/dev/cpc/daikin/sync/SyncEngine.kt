/*
 * Runs one sync pass on the IO dispatcher. It checks sign-in, registers the device, and fetches
 * the document list from FirestoreClient. It caches that list in DocIndex and clears stale local
 * files. It then downloads missing live PDFs, newest first, calling StorageManager eviction around
 * each download to respect the cap. Each kept file is marked synced. The tally is returned as a
 * Result, and on success its message is saved to Prefs.
 */
package dev.cpc.daikin.sync

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import dev.cpc.daikin.Http
import dev.cpc.daikin.Prefs
import dev.cpc.daikin.auth.AuthManager
import dev.cpc.daikin.data.DocIndex
import dev.cpc.daikin.data.DocMeta

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

object SyncEngine {

    enum class Status { OK, NOT_SIGNED_IN, ERROR }

    /**
     * Counts cover only this run; totalLocalBytes is measured after the download loop and its
     * evictions.
     */
    data class Result(
        val status: Status,
        val downloaded: Int = 0,
        val failed: Int = 0,
        val totalLocalBytes: Long = 0L,
        val message: String = "",
    )

    /**
     * current is the zero-based index of the document about to download and total is the list
     * size, so current never reaches total.
     */
    fun interface Progress {
        fun onProgress(current: Int, total: Int, label: String)
    }

    /** Run one full sync: query index → download missing live PDFs → evict.
     *  Archive-flagged docs are indexed but never downloaded. */
    suspend fun runSync(context: Context, onProgress: Progress? = null): Result = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        if (!AuthManager.isSignedIn(appContext)) {
            return@withContext Result(Status.NOT_SIGNED_IN, message = "Not signed in")
        }

        // A null ANDROID_ID and a lookup exception both fall back to "unknown", so such devices
        // all report the same id.
        val deviceId = try {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (_: Exception) { "unknown" }

        val client = FirestoreClient(appContext)
        // Register/refresh this device. Best-effort.
        try { client.registerDevice(deviceId, Build.MODEL ?: "android") }
        catch (e: Exception) { Log.w("CPCSync", "registerDevice error", e) }

        // A listing failure returns before the index or any file is touched, so the cached index
        // from the previous sync remains.
        val docs = try { client.listProductionDocs() }
        catch (e: Exception) {
            Log.e("CPCSync", "listProductionDocs error", e)
            return@withContext Result(Status.ERROR, message = e.message ?: "Query failed")
        }
        // Cache the full index (active + archived).
        DocIndex.replaceAll(appContext, docs)

        // Runs before any download, so .part files left by an interrupted earlier run are gone
        // before new ones are written.
        deleteOrphans(appContext, docs)

        // Newest first means that when the cap stops the loop, the skipped documents are the older
        // ones. For example, uploads at 300, 100 and 200 are fetched in the order 300, 200, 100.
        val toFetch = docs.filter { !it.archived && StorageManager.localFileFor(appContext, it) == null }
            .sortedByDescending { it.uploadedAtMillis }

        var done = 0
        var failed = 0
        for ((i, doc) in toFetch.withIndex()) {
            onProgress?.onProgress(i, toFetch.size, doc.title.ifEmpty { doc.id })
            // 18 GiB storage cap
            if (StorageManager.totalBytesUsed(appContext) >= StorageManager.CAP_BYTES) {
                StorageManager.evictIfNeeded(appContext, docs)
                if (StorageManager.totalBytesUsed(appContext) >= StorageManager.CAP_BYTES) {
                    Log.w("CPCSync", "At cap; stopping downloads")
                    break
                }
            }
            val ok = downloadOne(appContext, doc)
            if (ok) {
                // Reclaim space right away if the new file pushed us over the cap. If the new file
                // is the oldest and goes itself, the cap is full of newer files: stop here.
                StorageManager.evictIfNeeded(appContext, docs)
                if (StorageManager.localFileFor(appContext, doc) == null) {
                    Log.w("CPCSync", "At cap; stopping downloads")
                    break
                }
                // done counts only files that survived the eviction just above.
                done++
                // Per-file status write.
                try { client.markSynced(doc.id, deviceId) } catch (e: Exception) {
                    Log.w("CPCSync", "markSynced error for ${doc.id}", e)
                }
            } else failed++
        }

        // Best-effort: also mark archived files we already have locally as synced.
        // Errors are ignored.
        docs.filter { it.archived }.forEach { doc ->
            if (StorageManager.localFileFor(appContext, doc) != null) {
                try { client.markSynced(doc.id, deviceId) } catch (_: Exception) {}
            }
        }

        val total = StorageManager.totalBytesUsed(appContext)
        val res = Result(Status.OK, done, failed, total, "Downloaded $done, failed $failed")
        // Only a successful run reaches this point; early returns leave the previously stored
        // message in place.
        Prefs.setLastSyncResult(appContext, res.message)
        res
    }

    /** Remove local files that are not in the manifest, plus any orphaned .part files. */
    private fun deleteOrphans(context: Context, docs: List<DocMeta>) {
        val dir = StorageManager.pdfDir(context)
        // A missing or unreadable directory makes listFiles return null, so nothing is cleaned,
        // not even .part files.
        val filesInDir = dir.listFiles() ?: return

        // Always clean up interrupted downloads.
        filesInDir.forEach { f ->
            if (f.isFile && f.name.endsWith(".part")) f.delete()
        }

        // Safety: never bulk-delete PDFs when the index is empty; that would
        // look identical to "all PDFs are orphans" and wipe the cache.
        if (docs.isEmpty()) {
            Log.w("CPCSync", "Index empty; skipping orphan deletion as a safety measure")
            return
        }

        val liveIds = docs.map { it.id }.toSet()
        filesInDir.forEach { f ->
            if (f.isFile && f.name.endsWith(".pdf")) {
                // The file name minus .pdf is taken as the document id; files with other
                // extensions are never deleted here.
                val id = f.name.removeSuffix(".pdf")
                if (id !in liveIds) {
                    if (f.delete()) Log.i("CPCSync", "Deleted orphan ${f.name}")
                }
            }
        }
    }

    private fun downloadOne(context: Context, doc: DocMeta): Boolean {
        // An empty URL is reported as a failure, so runSync counts it in failed.
        if (doc.downloadUrl.isEmpty()) return false
        val target = StorageManager.fileFor(context, doc.id)
        // Writing to a .part file keeps a partial copy from ever sitting under the target name;
        // deleteOrphans removes any leftovers on the next sync.
        val tmp = File(target.parentFile, "${doc.id}.pdf.part")
        return try {
            val req = Request.Builder().url(doc.downloadUrl).get().build()
            Http.client.newCall(req).execute().use { resp ->
                if (resp.code == 404) {
                    Log.w("CPCSync", "404 for ${doc.id} (storage object gone); skipping")
                    return false
                }
                if (!resp.isSuccessful) {
                    Log.w("CPCSync", "download ${doc.id} HTTP ${resp.code}")
                    return false
                }
                val body = resp.body
                // A null body counts as 0 bytes copied. That fails the size check when doc.size is
                // positive; when doc.size is 0 or less the check is skipped and an empty file is
                // renamed into place.
                val copied = body?.byteStream()?.use { input ->
                    FileOutputStream(tmp).use { out -> input.copyTo(out) }
                } ?: 0L
                if (doc.size > 0 && copied != doc.size) {
                    Log.w("CPCSync", "size mismatch ${doc.id}: got $copied want ${doc.size}")
                    tmp.delete()
                    return false
                }
                // renameTo does not reliably overwrite an existing file, so any old target is
                // removed first.
                if (target.exists()) target.delete()
                if (!tmp.renameTo(target)) {
                    tmp.delete()
                    return false
                }
                true
            }
        } catch (e: Exception) {
            // Any exception, including an I/O error partway through the copy, deletes the temp
            // file and counts as a failure.
            Log.w("CPCSync", "download ${doc.id} error", e)
            tmp.delete()
            false
        }
    }
}
