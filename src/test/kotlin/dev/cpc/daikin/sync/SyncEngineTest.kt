/*
 * Calls SyncEngine.runSync directly after signIn() and per-test edits to the server's documents.
 * The tests check how a sync handles bad downloads, a full cache and a lost session, judged by its
 * status and message, the files left in pdfDir, the index and the requests the server saw.
 */
package dev.cpc.daikin.sync

import dev.cpc.daikin.AppTest
import dev.cpc.daikin.data.DocIndex
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest : AppTest() {

    private fun sync() = runBlocking { SyncEngine.runSync(app) }

    @Test
    fun downloadsAreCheckedAgainstTheIndex() {
        signIn()
        val dir = StorageManager.pdfDir(app)
        // The local contents differ from the server's, so the sync must overwrite them with the
        // served bytes.
        File(dir, "wi-press-101.pdf").writeText("truncated")
        server.edit {
            // One document declares a size its file doesn't have; another's file is gone from Storage.
            documents["production_docs/qc-weld-204"]!!.put("size", JSONObject().put("integerValue", "12"))
            documents["production_docs/qc-gone"] = JSONObject(documents["production_docs/wi-press-101"].toString())
                .put("download_url", JSONObject().put("stringValue", "https://firebasestorage.googleapis.com/v0/b/b/o/gone.pdf"))
        }
        val result = sync()
        // wi-press-101 downloads, qc-weld-204 fails its declared size of 12 and qc-gone gets a
        // 404: 1 downloaded, 2 failed.
        assertEquals("Downloaded 1, failed 2", result.message)
        assertArrayEquals(server.edit { objects["manuals/wi-press-101.pdf"] }, File(dir, "wi-press-101.pdf").readBytes())
        assertEquals(setOf("wi-press-101.pdf"), dir.list()!!.toSet())
    }

    @Test
    fun aFullCacheStopsDownloadsOlderThanItsFiles() {
        signIn()
        // The newest document fills the cache to a byte under the cap; two older ones are missing.
        val nearCap = 18L * 1024 * 1024 * 1024 - 1
        RandomAccessFile(File(StorageManager.pdfDir(app), "qc-weld-204.pdf"), "rw").use { it.setLength(nearCap) }
        server.edit {
            documents["production_docs/qc-weld-204"]!!.put("size", JSONObject().put("integerValue", nearCap.toString()))
            documents["production_docs/wi-press-100"] = JSONObject(documents["production_docs/wi-press-101"].toString())
                .put("uploaded_at", JSONObject().put("timestampValue", "2026-11-01T07:30:00Z"))
        }
        assertEquals("Downloaded 0, failed 0", sync().message)
        // Exactly one GET reaches Storage, yet nothing is downloaded or kept.
        assertEquals(1, server.edit { served.count { it.startsWith("GET firebasestorage") } })
        assertEquals(null, server.edit { documents["production_docs/wi-press-101"]!!.opt("synced_devices") })
        assertEquals(setOf("qc-weld-204.pdf"), StorageManager.pdfDir(app).list()!!.toSet())
    }

    @Test
    fun aFailedQueryLeavesTheLibraryAsItWas() {
        signIn()
        sync()
        // The server forgets the session: the stale token is refused and cannot be refreshed.
        server.reset()
        val result = sync()
        assertEquals(SyncEngine.Status.ERROR, result.status)
        assertEquals("Session expired, please sign in again", result.message)
        // The first sync's three index entries and two cached files survive the failed one.
        assertEquals(3, DocIndex.all(app).size)
        assertEquals(2, StorageManager.cachedCount(app))
    }
}
