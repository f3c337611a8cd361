/*
 * Opens a local PDF file in several ways. open hands it to the in-app viewer activity. print
 * streams the file's bytes straight to the print service. openExternal and share turn the file
 * into a FileProvider content URI with a read grant, so another app can read it from this app's
 * private storage. startOrToast shows a toast instead of crashing when no app can take the intent.
 */
package dev.cpc.daikin.pdf

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import dev.cpc.daikin.R
import dev.cpc.daikin.update.ApkInstaller
import java.io.File
import java.io.FileOutputStream

/** Entry points for showing a local PDF: the in-app viewer, printing, other apps. */
object PdfViewer {

    fun open(context: Context, file: File) = PdfViewerActivity.start(context, file)

    /** Prints the file as it is: the adapter hands the print service the PDF's own bytes. */
    fun print(context: Context, file: File) {
        val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        pm.print(file.name, object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                // A layout cancelled by the print framework must be reported as cancelled and not
                // as finished.
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }
                // No page count is set, so it stays unknown and the print service works it out
                // from the PDF itself.
                val info = PrintDocumentInfo.Builder(file.name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build()
                // The flag says whether the layout changed. The first layout always counts as
                // changed, because oldAttributes is null and so differs from newAttributes.
                callback.onLayoutFinished(info, oldAttributes != newAttributes)
            }

            // The requested page ranges are not used: the whole file is copied, and ALL_PAGES is
            // reported back.
            override fun onWrite(
                pages: Array<out PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal,
                callback: WriteResultCallback,
            ) {
                try {
                    file.inputStream().use { input ->
                        FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) }
                    }
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    Log.w("CPCSync", "Print write failed", e)
                    callback.onWriteFailed(e.message)
                }
            }
        }, null)
    }

    fun openExternal(context: Context, file: File) {
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uriFor(context, file), "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startOrToast(context, i)
    }

    fun share(context: Context, file: File) {
        val i = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uriFor(context, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Wraps the send intent in a system chooser with the share title, so the user picks the
        // target app.
        startOrToast(context, Intent.createChooser(i, context.getString(R.string.pdf_share)))
    }

    /**
     * getUriForFile throws when the file lies outside the paths configured for this authority, and
     * that throw happens before startOrToast is reached.
     */
    private fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, ApkInstaller.AUTHORITY, file)

    private fun startOrToast(context: Context, intent: Intent) {
        // Catches any failure to start, for example when no installed app handles the action or
        // type.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // No app to take it: tell the user rather than crash the viewer.
            Log.w("CPCSync", "No app for ${intent.action}", e)
            Toast.makeText(context, R.string.pdf_open_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
