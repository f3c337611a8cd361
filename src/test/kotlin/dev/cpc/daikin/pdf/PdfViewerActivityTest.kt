/*
 * Robolectric tests for the PDF viewer. Each test builds a real five-page PDF with PDFBox,
 * captures the intent that PdfViewer.open starts and launches the viewer from it, then waits until
 * pages are rendered into the page list. The tests check page bitmaps and their aspect ratios, the
 * page indicator, the toolbar hiding on scroll and on tap, refusal of missing or corrupt files,
 * pinch-zoom with a sharper re-render and a snap back to the base bitmap, and the print, open-with
 * and share menu actions.
 */
package dev.cpc.daikin.pdf

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import dev.cpc.daikin.AppTest
import dev.cpc.daikin.R
import dev.cpc.daikin.sync.StorageManager
import java.io.File
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.ShadowPrintManager

@RunWith(RobolectricTestRunner::class)
class PdfViewerActivityTest : AppTest() {

    /**
     * Assigned by open; activity and list read through it.
     */
    private lateinit var controller: ActivityController<PdfViewerActivity>
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.pageList)

    /** Four portrait pages (1:2), the first with a heading, and a last landscape one (2:1). */
    private fun document(): File {
        val file = File(StorageManager.pdfDir(app), "line-7-manual.pdf")
        PDDocument().use { doc ->
            repeat(4) { doc.addPage(PDPage(PDRectangle(300f, 600f))) }
            doc.addPage(PDPage(PDRectangle(600f, 300f)))
            PDPageContentStream(doc, doc.getPage(0)).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 24f)
                it.newLineAtOffset(20f, 560f)
                it.showText("Line 7")
                it.endText()
            }
            doc.save(file)
        }
        return file
    }

    private fun open(file: File) {
        PdfViewer.open(app, file)
        // PdfViewer.open starts the activity from the application context, so its intent is taken
        // from the application's queue.
        val intent = shadowOf(app).nextStartedActivity
        controller = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup()
    }

    private fun openAndRender(): File {
        val file = document()
        open(file)
        waitUntil("first page") { list.childCount > 0 && bitmap(0) != null }
        return file
    }

    private fun image(position: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ZoomableImageView>(R.id.pageImage)

    /**
     * Null while the page's holder is not laid out or has no drawable yet.
     */
    private fun bitmap(position: Int): Bitmap? =
        list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ZoomableImageView>(R.id.pageImage)
            ?.drawable?.let { (it as BitmapDrawable).bitmap }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A translationY of 0 means the toolbar is shown; any other offset counts as hidden.
     */
    private fun toolbarShown() = activity.findViewById<MaterialToolbar>(R.id.toolbar).translationY == 0f

    private fun touch(v: View, action: Int, spans: FloatArray, down: Long) {
        // Builds a finger event with one pointer per entry in spans. Each pointer sits at the
        // view's centre, shifted sideways by its span.
        val props = Array(spans.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(spans.size) { i ->
            MotionEvent.PointerCoords().apply { x = v.width / 2f + spans[i]; y = v.height / 2f; pressure = 1f; size = 1f }
        }
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, spans.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
        // Idling 10 ms after each event spaces the events out in time and lets the gesture
        // detectors react.
        idleFor(10)
    }

    /** Two fingers spread (or close) from [from] to [to] pixels apart. */
    private fun pinch(v: View, from: Float, to: Float) {
        val down = SystemClock.uptimeMillis()
        // A second finger going down is marked with pointer index 1 in the action bits.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(v, MotionEvent.ACTION_DOWN, floatArrayOf(-from / 2), down)
        touch(v, second, floatArrayOf(-from / 2, from / 2), down)
        // The finger spread changes in ten even steps. From 180 to 300, step 1 is 192 pixels apart
        // and step 10 is 300.
        for (step in 1..10) {
            val span = from + (to - from) * step / 10
            touch(v, MotionEvent.ACTION_MOVE, floatArrayOf(-span / 2, span / 2), down)
        }
        touch(v, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), floatArrayOf(-to / 2, to / 2), down)
        touch(v, MotionEvent.ACTION_UP, floatArrayOf(-to / 2), down)
    }

    @Test
    fun opensPagesAndFollowsScrolling() {
        openAndRender()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingSpinner).visibility)
        assertEquals("1 / 5", activity.findViewById<TextView>(R.id.pageIndicator).text.toString())
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        assertEquals("line-7-manual", toolbar.title)
        // The first page starts below the toolbar, so the toolbar does not cover it.
        assertTrue(list.getChildAt(0).top >= toolbar.bottom)
        val first = bitmap(0)!!
        // Pages are rendered at the list's width. A 1:2 page therefore gives a bitmap twice as
        // tall as it is wide.
        assertEquals(list.width, first.width)
        assertEquals(first.width * 2, first.height)
        // White paper with the heading's dark text on it.
        val pixels = IntArray(first.width * first.height).also { first.getPixels(it, 0, first.width, 0, 0, first.width, first.height) }
        // The bottom-right pixel is blank paper, and at least one dark pixel comes from the
        // heading.
        assertEquals(Color.WHITE, pixels[pixels.size - 1])
        assertTrue(pixels.any { Color.luminance(it) < 0.2f })

        // Scrolling down past page one shows "2 / 5" and hides the toolbar; scrolling back up 50
        // pixels shows it again.
        list.scrollBy(0, first.height + 100)
        idleFor(500)
        assertEquals("2 / 5", activity.findViewById<TextView>(R.id.pageIndicator).text.toString())
        assertFalse(toolbarShown())
        list.scrollBy(0, -50)
        idleFor(500)
        assertTrue(toolbarShown())

        list.scrollToPosition(4)
        waitUntil("last page") { bitmap(4) != null }
        // The landscape page renders at 2:1, twice as wide as it is tall.
        assertEquals(bitmap(4)!!.width, bitmap(4)!!.height * 2)

        val page = image(4)
        val t = SystemClock.uptimeMillis()
        touch(page, MotionEvent.ACTION_DOWN, floatArrayOf(0f), t)
        touch(page, MotionEvent.ACTION_UP, floatArrayOf(0f), t)
        // The wait lets the double-tap timeout pass, so the tap is confirmed as a single tap,
        // which hides the toolbar again.
        idleFor(500)
        assertFalse(toolbarShown())
    }

    @Test
    fun missingOrBrokenFilesAreRefused() {
        // A missing file is refused at once, with a toast, and the activity finishes.
        open(File(StorageManager.pdfDir(app), "missing.pdf"))
        assertEquals("Could not open this PDF", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        val broken = File(StorageManager.pdfDir(app), "broken.pdf").apply { writeText("not a pdf") }
        // A corrupt file is refused only once the attempt to open it fails, so the test waits for
        // finishing.
        open(broken)
        waitUntil("refusal") { activity.isFinishing }
        assertEquals("Could not open this PDF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pinchZoomFocusesThePageAndRendersItSharp() {
        openAndRender()
        list.scrollToPosition(4)
        waitUntil("last page") { bitmap(4) != null }
        val base = bitmap(4)!!
        // A spread from 180 to 300 pixels gives a zoom of about 1.67. While zoomed, the list stops
        // scrolling vertically and the neighbouring page is hidden.
        pinch(image(4), 180f, 300f)
        assertTrue(image(4).currentZoom() > 1f)
        assertFalse(list.layoutManager!!.canScrollVertically())
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(3)!!.itemView.visibility)
        waitUntil("sharp render") { bitmap(4)!!.width > base.width }
        // The sharp bitmap covers the same area as the zoomed base.
        val m = FloatArray(9).also { image(4).imageMatrix.getValues(it) }
        // The base bitmap is as wide as the view, so its fit scale is 1, and base width times zoom
        // is its drawn width. The sharp bitmap, scaled by the matrix, must draw to within a pixel
        // of that width.
        assertEquals(base.width * image(4).currentZoom(), bitmap(4)!!.width * m[Matrix.MSCALE_X], 1f)

        // Closing from 300 to 60 pixels drives the zoom to its floor of 1. This snaps the view
        // back to the very same base bitmap instance and restores scrolling and the neighbouring
        // page.
        pinch(image(4), 300f, 60f)
        assertEquals(1f, image(4).currentZoom())
        assertTrue(bitmap(4) === base)
        assertTrue(list.layoutManager!!.canScrollVertically())
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(3)!!.itemView.visibility)
    }

    @Test
    fun menuPrintsOpensAndShares() {
        val file = openAndRender()
        shadowOf(activity).clickMenuItem(R.id.action_print)
        // The print job carries the file's name and its exact bytes.
        val job = ShadowPrintManager.jobs.single()
        assertEquals(file.name, job.name)
        assertArrayEquals(file.readBytes(), job.document)

        shadowOf(activity).clickMenuItem(R.id.action_open_external)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The URI comes from the app's FileProvider authority and carries the read grant.
        assertEquals("dev.cpc.daikin.fileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        shadowOf(activity).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM))
    }
}
