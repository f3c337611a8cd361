package dev.cpc.daikin.pdf

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Size
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A random-access page source over a downloaded PDF document, built on the platform
 * [PdfRenderer]. One instance keeps the descriptor + renderer open for the lifetime of
 * the viewer; pages are rasterised on demand.
 *
 * `PdfRenderer` permits only one page open at a time, so renders are serialised behind [lock] —
 * callers may invoke [renderPage] concurrently and they line up.
 */
class PdfRenderSource private constructor(
    private val pfd: ParcelFileDescriptor,
    private val renderer: PdfRenderer,
    /** Intrinsic page sizes in PDF points, used to size placeholders before a page renders. */
    val pageSizes: List<Size>,
) {
    val pageCount: Int get() = pageSizes.size

    private val lock = Mutex()

    /**
     * Rasterise [index] to a bitmap sized to [targetWidthPx] wide, preserving aspect ratio.
     * Returns null for an out-of-range index or a render failure (the caller draws a placeholder).
     */
    suspend fun renderPage(index: Int, targetWidthPx: Int): Bitmap? {
        // Checked outside the lock so invalid indexes never wait behind a render.
        if (index !in pageSizes.indices) return null
        val size = pageSizes[index]
        return lock.withLock {
            // Clamped to 1 because createBitmap rejects a zero or negative width.
            renderWithRetry(index, size, maxOf(targetWidthPx, 1))
        }
    }

    /**
     * Render, halving the width on `OutOfMemoryError` while it is above [MIN_RETRY_WIDTH_PX].
     * Any other `Throwable` returns null without retrying.
     */
    private fun renderWithRetry(index: Int, size: Size, targetWidthPx: Int): Bitmap? {
        var width = targetWidthPx
        while (true) {
            var page: PdfRenderer.Page? = null
            try {
                // Long math avoids Int overflow in width times height; a 612x792 page at 1000px
                // gives a bitmap 1294px tall.
                val height = maxOf((width.toLong() * size.height / size.width).toInt(), 1)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // PDF backgrounds are transparent; flatten to white so text is legible.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                page = renderer.openPage(index)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                return bitmap
            } catch (_: OutOfMemoryError) {
                // Close before the next iteration re-opens; PdfRenderer requires exactly one
                // page open at a time.
                try { page?.close() } catch (_: Throwable) {}
                // Cleared so the finally block does not close the same page a second time.
                page = null
                // A 2000px request tries 2000, 1000, 500, then 250, and gives up if 250 also
                // fails.
                if (width > MIN_RETRY_WIDTH_PX) {
                    width /= 2
                } else {
                    return null
                }
            } catch (_: Throwable) {
                return null
            } finally {
                try { page?.close() } catch (_: Throwable) {}
            }
        }
    }

    fun close() {
        // Behind [lock], so a running render finishes and closes its page first.
        runBlocking {
            lock.withLock {
                // Renderer first, since it reads from the descriptor.
                try { renderer.close() } catch (_: Throwable) {}
                try { pfd.close() } catch (_: Throwable) {}
            }
        }
    }

    companion object {
        // Smallest width still halved on OOM; at or below it the render gives up.
        private const val MIN_RETRY_WIDTH_PX = 360

        /** Opens [file] (must be a readable PDF). Throws if it is not a valid PDF. */
        fun open(file: File): PdfRenderSource {
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = try {
                PdfRenderer(pfd)
            } catch (e: Throwable) {
                // Close the descriptor here, since no instance will exist to close it later.
                try { pfd.close() } catch (_: Throwable) {}
                throw e
            }
            val sizes = ArrayList<Size>(renderer.pageCount)
            for (i in 0 until renderer.pageCount) {
                // use closes each page before the next opens, as PdfRenderer allows only one open
                // page.
                renderer.openPage(i).use { page -> sizes += Size(page.width, page.height) }
            }
            return PdfRenderSource(pfd, renderer, sizes)
        }
    }
}
