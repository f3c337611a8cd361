// Stand-in for the device's WebView provider, which Robolectric doesn't have: a shadow of
// WebChromeClient.FileChooserParams.parseResult (registered in robolectric.properties) that reads
// the picked files from a file chooser's result the way the provider does.
package standin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** The picked URIs, or null when the chooser was cancelled or picked nothing. */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return uris.filterNotNull().toTypedArray().takeIf { it.isNotEmpty() }
        }
    }
}
