// Stand-in for the device's launcher and the platform's start-up: starts the app under Robolectric
// the way a home screen would, against the server stand-in. Run it with the README's start command.
package standin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun start() {
        FirebaseStandIn.shared
        val app = RuntimeEnvironment.getApplication()
        // What the manifest's androidx.startup provider does on a device.
        WorkManager.initialize(app, Configuration.Builder().build())

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one activity answers the launcher intent, where a home
        // screen shows an icon for each.
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        println("launching ${info.name}")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(
            Class.forName(info.name) as Class<android.app.Activity>,
            launch.setClassName(app, info.name),
        ).setup().get()
        // The main looper runs for only about a second (20 idles, 50 ms apart); work posted later
        // never runs, unlike on a device, where the looper keeps going.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

        val root = activity.window.decorView
        show(root, "")
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/screen.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("dialog \"${shadowOf(it).title}\": ${shadowOf(it).message}")
        }
        println("screen saved to ${png.absolutePath}")
        println("requests served by the stand-in: ${FirebaseStandIn.shared.edit { served.toList() }}")
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val name = if (v.id == View.NO_ID) "" else v.resources.runCatching { getResourceEntryName(v.id) }.getOrDefault("")
        when (v) {
            is WebView -> println("$indent$name WebView showing ${shadowOf(v).lastLoadedUrl}")
            is TextView -> if (v.text.isNotEmpty() || name.isNotEmpty()) println("$indent$name \"${v.text}\"")
            else -> if (name.isNotEmpty()) println("$indent$name ${v.javaClass.simpleName}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
