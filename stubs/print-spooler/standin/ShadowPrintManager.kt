// Stand-in for the device's print spooler, which Robolectric doesn't have: a shadow of
// PrintManager.print (registered in robolectric.properties) that runs the document adapter the way
// the spooler does (start, layout, write every page to a file, finish) and keeps each job.
package standin

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(PrintManager::class)
class ShadowPrintManager {

    /** A finished job: its name and the document its adapter wrote. */
    class Job(val name: String, val document: ByteArray)

    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val attrs = attributes ?: PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("default", "default", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        val out = File.createTempFile("print-job", ".pdf").apply { deleteOnExit() }
        adapter.onStart()
        adapter.onLayout(null, attrs, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE)
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), pfd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<PageRange>) {
                        jobs += Job(name, out.readBytes())
                    }
                })
                runCatching { pfd.close() }
            }
        }, Bundle())
        adapter.onFinish()
        return null
    }

    companion object {
        /** Every job printed in the current test. */
        @JvmStatic
        val jobs = mutableListOf<Job>()

        @JvmStatic
        @Resetter
        fun reset() = jobs.clear()
    }
}
