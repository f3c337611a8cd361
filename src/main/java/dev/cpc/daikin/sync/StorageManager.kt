package dev.cpc.daikin.sync

import android.content.Context
import android.os.Environment
import android.util.Log
import dev.cpc.daikin.data.DocMeta
import java.io.File

object StorageManager {

    /**
     * 18 × 1024³ = 19,327,352,832 bytes, measured over every file in the PDF directory.
     */
    const val CAP_BYTES: Long = 18L * 1024 * 1024 * 1024  // 18 GB cap

    fun pdfDir(context: Context): File {
        val appCtx = context.applicationContext

        // Try to use external app-specific dir if available
        val dirs: Array<File?>? = appCtx.getExternalFilesDirs(null)

        // Order matters: a mounted removable volume wins, then primary external, then internal
        // filesDir. Entries in getExternalFilesDirs can be null for unavailable volumes.
        val chosenBase: File = when {
            // If the secondary exists and is mounted (i.e., removable storage present), use it
            dirs != null && dirs.size > 1 && dirs[1] != null &&
                    Environment.getExternalStorageState(dirs[1]!!) == Environment.MEDIA_MOUNTED
                -> dirs[1]!!

            // Otherwise prefer primary external files dir if available
            dirs != null && dirs.isNotEmpty() && dirs[0] != null -> dirs[0]!!

            // Last resort: internal filesDir
            else -> appCtx.filesDir
        }

        val dir = File(chosenBase, "pdfs")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun fileFor(context: Context, docId: String): File =
        File(pdfDir(context), "$docId.pdf")

    //Only match if file exists AND (if meta.size known) size matches
    fun localFileFor(context: Context, doc: DocMeta): File? {
        val f = fileFor(context, doc.id)
        if (!f.exists()) return null
        // A size of zero or below is treated as unknown, so only existence is checked.
        if (doc.size > 0 && f.length() != doc.size) return null
        return f
    }

    //Fallback when only id is known (no size check)
    fun localFileForId(context: Context, docId: String): File? {
        val f = fileFor(context, docId)
        return if (f.exists()) f else null
    }

    fun totalBytesUsed(context: Context): Long {
        val all = pdfDir(context).listFiles()
        // listFiles returns null when the directory can't be listed; that counts as nothing used.
        if (all == null) return 0L
        // Counts every file, not just .pdf, so other files take up cap that eviction never frees.
        return all.filter { it.isFile }.sumOf { it.length() }
    }

    fun cachedCount(context: Context): Int =
        pdfDir(context).listFiles()?.count { it.isFile && it.name.endsWith(".pdf") } ?: 0

    /** Evict oldest cached PDFs until total size <= CAP_BYTES, sparing archived docs. */
    fun evictIfNeeded(context: Context, indexDocs: List<DocMeta>) {
        var used = totalBytesUsed(context)
        if (used <= CAP_BYTES) return

        val docsById = indexDocs.associateBy { it.id }
        val all = pdfDir(context).listFiles() ?: return

        data class Item(val file: File, val uploadedMillis: Long, val size: Long)

        val items = all.asSequence()
            .filter { it.isFile && it.name.endsWith(".pdf") }
            .mapNotNull { f ->
                val id = f.name.removeSuffix(".pdf")
                val meta = docsById[id]
                // Never evict archived; only consider when index knows the doc
                if (meta == null || meta.archived) null
                else Item(f, meta.uploadedAtMillis, f.length())
            }
            .sortedBy { it.uploadedMillis } // oldest first
            .toList()

        for (item in items) {
            // Untracked and archived files still count in used, so the loop can run out of items
            // while still over the cap.
            if (used <= CAP_BYTES) break
            // Only a successful delete lowers used, so failed deletes are not counted as freed
            // space.
            if (item.file.delete()) {
                used -= item.size
                Log.i("CPCSync", "Evicted ${item.file.name} to stay under cap")
            }
        }
    }

    /** Shows where files live and how much room is left */
    fun storageLocationLabel(context: Context): String {
        val dir = pdfDir(context)
        val dirs: Array<File?>? = context.applicationContext.getExternalFilesDirs(null)
        val loc = when {
            dirs != null && dirs.size > 1 && dirs[1] != null &&
                    dir.absolutePath.startsWith(dirs[1]!!.absolutePath) -> "SD card"
            else -> "Internal"
        }
        // freeSpace is for the volume holding dir; 5,368,709,120 bytes shows as "5.0 GB free".
        val freeGb = dir.freeSpace.toDouble() / (1024.0 * 1024.0 * 1024.0)
        return "%s \u2022 %.1f GB free".format(loc, freeGb)
    }
}
