// Stand-in for android.graphics.pdf.PdfRenderer, which Robolectric doesn't provide and whose real
// code fails in its sandbox. A Robolectric shadow (registered in robolectric.properties) that hands
// the work to PDFBox: open, page count, page sizes in points, render into a Bitmap.
package standin

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private var document: PDDocument? = null
    private var pageOpen = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays the caller's to close, so the stream over it is not closed here.
        val stream = FileInputStream(input.fileDescriptor)
        stream.channel.position(0)
        document = try {
            Loader.loadPDF(stream.readBytes())
        } catch (e: IOException) {
            throw IOException("file not in PDF format or corrupted", e)
        }
    }

    @Implementation
    protected fun getPageCount(): Int = open().numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        val doc = open()
        check(!pageOpen) { "Current page not closed" }
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        pageOpen = true
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        // PdfRenderer takes ownership of the descriptor and closes it in close(); this stub closes
        // only the PDFBox document and leaves the descriptor open.
        open().close()
        document = null
    }

    private fun open(): PDDocument = document ?: throw IllegalStateException("Already closed")

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var owner: ShadowPdfRenderer
        private var index = 0
        private var closed = false

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            owner = Shadow.extract(renderer)
            this.index = index
        }

        @Implementation
        protected fun getIndex(): Int = index

        @Implementation
        protected fun getWidth(): Int = box().width.toInt()

        @Implementation
        protected fun getHeight(): Int = box().height.toInt()

        /** Draws the page scaled to the whole bitmap, over what the bitmap already holds. */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            // destClip, transform and renderMode are ignored here. PdfRenderer draws only inside
            // the clip, applies the transform, and rejects a mode other than display or print and
            // a bitmap not in ARGB_8888. This stub always scales to the whole bitmap.
            val doc = live()
            val w = destination.width
            val h = destination.height
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            // PDFBox first clears the page with the background colour; transparent keeps what is under it.
            g.background = Color(0, 0, 0, 0)
            try {
                PDFRenderer(doc).renderPageToGraphics(index, g, w / box().width, h / box().height)
            } finally {
                g.dispose()
            }
            val src = image.getRGB(0, 0, w, h, null, 0, w)
            val dst = IntArray(w * h)
            destination.getPixels(dst, 0, w, 0, 0, w, h)
            for (i in dst.indices) dst[i] = over(src[i], dst[i])
            destination.setPixels(dst, 0, w, 0, 0, w, h)
        }

        @Implementation
        protected fun close() {
            live()
            closed = true
            owner.pageOpen = false
        }

        private fun live(): PDDocument {
            check(!closed) { "Already closed" }
            return owner.open()
        }

        private fun box() = live().getPage(index).cropBox

        /** Source-over compositing of two ARGB pixels. */
        private fun over(s: Int, d: Int): Int {
            val sa = s ushr 24
            if (sa == 255) return s
            if (sa == 0) return d
            val da = (d ushr 24) * (255 - sa) / 255
            val a = sa + da
            fun ch(shift: Int) = (((s shr shift) and 255) * sa + ((d shr shift) and 255) * da) / a
            return (a shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }
    }
}
