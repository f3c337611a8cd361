/*
 * Shows a PDF file, whose path comes in through an intent extra, as a vertical list with one
 * bitmap per page. onCreate checks the file and sets up the toolbar and list, then openDocument
 * opens a PdfRenderSource off the main thread and installs a PageAdapter. Each PageHolder first
 * renders a base bitmap at viewport width. When its ZoomableImageView asks for more detail, the
 * holder renders a larger sharp bitmap that stays within a per-device pixel budget. Zoom changes
 * from holders update focusedPage, and applyFocus and the attach listener then lock scrolling and
 * hide every other page. Each holder owns its bitmaps and recycles them on rebind, replacement or
 * view recycling, and onDestroy closes the source.
 */
package dev.cpc.daikin.pdf

import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar

import dev.cpc.daikin.R

import java.io.File

import kotlin.math.sqrt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-app PDF viewer.
 *
 * Renders pages through PdfRenderSource into zoomable bitmaps hosted in a vertical
 * RecyclerView. Zooming into a page locks vertical scrolling and hides the other pages
 * until that page is zoomed back out. A single tap toggles the toolbar, which also hides
 * on a downward scroll. The menu offers print / open externally / share.
 */
class PdfViewerActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_PATH = "pdf_path"

        /**
         * Builds the launch intent; the new-task flag is added only when the context is not an
         * Activity, because Android requires it when starting an activity from any other context.
         */
        fun start(context: Context, file: File) {
            val i = Intent(context, PdfViewerActivity::class.java).apply {
                putExtra(EXTRA_PATH, file.absolutePath)
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(i)
        }

        // Limits for the sharp re-render: zoom is capped at MAX_RENDER_SCALE and the
        // render pixel budget is kept between MIN_RENDER_PIXELS and MAX_RENDER_PIXELS.
        private const val MAX_RENDER_PIXELS = 30_000_000L
        private const val MAX_RENDER_SCALE = 6f
        private const val MIN_RENDER_PIXELS = 4_000_000L
    }

    private lateinit var recycler: RecyclerView
    private lateinit var toolbar: MaterialToolbar
    private lateinit var pageIndicator: TextView
    private lateinit var loadingSpinner: ProgressBar
    /**
     * Non-null only after openDocument succeeds, until onDestroy clears it; bind, renderSharp and
     * updateIndicator all return early while it is null.
     */
    private var source: PdfRenderSource? = null
    private var adapter: PageAdapter? = null
    private var layoutManager: FocusLayoutManager? = null
    private var file: File? = null
    private var toolbarVisible = true
    /**
     * Running total of downward scroll since the last upward scroll; the hide rule in
     * scrollListener reads it.
     */
    private var accumulatedDy = 0

    // Per-device pixel budget for one page render: a quarter of the large heap expressed
    // in ARGB pixels, halved on low-RAM devices, kept between 4 MP and 30 MP.
    private val renderPixelBudget: Long by lazy {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Worked example: a large class of 256 MB is 268,435,456 bytes, and dividing by 16 gives
        // 16,777,216 pixels, which stays within range; 512 MB would give 33,554,432, which is
        // clamped to 30,000,000.
        val large = am.largeMemoryClass.toLong() * 1024 * 1024
        (large / 4 / 4).let { if (am.isLowRamDevice) it / 2 else it }
            .coerceIn(MIN_RENDER_PIXELS, MAX_RENDER_PIXELS)
    }

    // The page (if any) that currently has focus-zoom applied; -1 = normal scrolling.
    private var focusedPage = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        recycler = findViewById(R.id.pageList)
        toolbar = findViewById(R.id.toolbar)
        pageIndicator = findViewById(R.id.pageIndicator)
        loadingSpinner = findViewById(R.id.loadingSpinner)

        // A missing extra or a path that no longer exists ends the activity before any view state
        // is set up.
        val opened = intent.getStringExtra(EXTRA_PATH)?.let { File(it) }
        if (opened == null || !opened.exists()) {
            Toast.makeText(this, R.string.pdf_open_failed, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        file = opened

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = opened.name.removeSuffix(".pdf")
        toolbar.setNavigationOnClickListener { finish() }

        val lm = FocusLayoutManager(this).also {
            layoutManager = it
        }
        recycler.layoutManager = lm
        // Keeps two off-screen holders bound; each one still holds its page bitmaps, so this
        // figure also bounds memory.
        recycler.setItemViewCacheSize(2)
        recycler.addOnScrollListener(scrollListener)

        // Keep the other pages hidden while one page is focus-zoomed, including
        // children that get attached while focus is active.
        recycler.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val pos = recycler.getChildAdapterPosition(view)
                // Applies the same visibility rule as applyFocus, so that views attached after
                // focus began are hidden as well.
                view.visibility = if (focusedPage >= 0 && pos != focusedPage) View.INVISIBLE else View.VISIBLE
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        })

        // Open the document off the main thread; the spinner shows while it loads.
        openDocument(opened)
    }

    private fun openDocument(f: File) {
        lifecycleScope.launch {
            var opening: PdfRenderSource? = null
            val src = try {
                withContext(Dispatchers.IO) {
                    // runCatching turns any open failure into null; recording the result in
                    // opening lets the catch below close a source that opened just as the
                    // coroutine was cancelled.
                    runCatching { PdfRenderSource.open(f) }.getOrNull().also { opening = it }
                }
            } catch (e: CancellationException) {
                // The viewer closed while the document was opening: nothing else will close it.
                opening?.close()
                throw e
            }
            // A document with zero pages is treated like a failed open, and the source is closed
            // before the activity finishes.
            if (src == null || src.pageCount == 0) {
                src?.close()
                Toast.makeText(this@PdfViewerActivity, R.string.pdf_open_failed, Toast.LENGTH_LONG).show()
                finish()
                return@launch
            }
            source = src
            loadingSpinner.visibility = View.GONE
            adapter = PageAdapter(src).also { recycler.adapter = it }
            updateIndicator(0)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pdf_viewer, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Before a file is accepted, every item falls through to the default handling.
        val pdf = file ?: return super.onOptionsItemSelected(item)
        return when (item.itemId) {
            R.id.action_print -> { PdfViewer.print(this, pdf); true }
            R.id.action_open_external -> { PdfViewer.openExternal(this, pdf); true }
            R.id.action_share -> { PdfViewer.share(this, pdf); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // --- Scrolling / UI state -------------------------------------------------

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            accumulatedDy += dy
            // A deliberate downward scroll hides the toolbar; scrolling back up brings it back.
            if (dy > 12 && toolbarVisible && accumulatedDy > 24) setToolbarVisible(false)
            else if (dy < -12 && !toolbarVisible) setToolbarVisible(true)
            // Any upward movement starts the downward total over again.
            if (dy < 0) accumulatedDy = 0

            val lm = rv.layoutManager as? LinearLayoutManager ?: return
            // When the list is empty this returns -1, and updateIndicator ignores that value.
            val first = lm.findFirstVisibleItemPosition()
            updateIndicator(first)
        }
    }

    /**
     * Shows a 1-based position, so index 0 in a 12-page file reads "1 / 12".
     */
    private fun updateIndicator(firstVisible: Int) {
        val src = source ?: return
        val total = src.pageCount
        if (firstVisible < 0) return
        pageIndicator.text = "${firstVisible + 1} / $total"
    }

    private fun setToolbarVisible(show: Boolean) {
        if (show == toolbarVisible) return
        toolbarVisible = show
        // Hiding moves the toolbar up by its own height; the animation starts from the current
        // translation, so a reversal in mid-animation does not jump.
        val target = if (show) 0f else -toolbar.height.toFloat()
        ValueAnimator.ofFloat(toolbar.translationY, target).apply {
            duration = 180
            addUpdateListener { toolbar.translationY = it.animatedValue as Float }
        }.start()
    }

    private fun toggleToolbar() = setToolbarVisible(!toolbarVisible)

    // --- Zoom ------------------------------------------------------------------

    private fun onPageZoomChanged(position: Int, zoomed: Boolean) {
        when {
            zoomed && focusedPage != position -> {
                focusedPage = position
                applyFocus()
            }
            !zoomed && focusedPage == position -> {
                focusedPage = -1
                applyFocus()
            }
        }
    }

    private fun applyFocus() {
        // Scrolling is locked while any page is focused, so a pan inside the zoomed page cannot
        // move the list.
        layoutManager?.scrollEnabled = focusedPage < 0
        for (i in 0 until recycler.childCount) {
            val view = recycler.getChildAt(i)
            val pos = recycler.getChildAdapterPosition(view)
            view.visibility = if (focusedPage >= 0 && pos != focusedPage) View.INVISIBLE else View.VISIBLE
        }
        if (focusedPage >= 0) {
            val vh = recycler.findViewHolderForAdapterPosition(focusedPage)
            val itemView = vh?.itemView
            if (itemView != null) {
                // Centres the focused page vertically: a 2000 px list with a 1397 px page gives an
                // offset of 301; a page taller than the list is aligned to the top.
                val offset = ((recycler.height - itemView.height) / 2).coerceAtLeast(0)
                layoutManager?.scrollToPositionWithOffset(focusedPage, offset)
            }
            updateIndicator(focusedPage)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Page heights depend on the viewport width; rebind so pages re-measure.
        recycler.post { adapter?.notifyDataSetChanged() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the adapter before closing the source means no new bind starts against a
        // closed source.
        recycler.adapter = null
        source?.close()
        source = null
    }

    /**
     * Falls back to the display width before the list has been laid out and its width is still 0.
     */
    private fun viewportWidth(): Int = if (recycler.width > 0) recycler.width else resources.displayMetrics.widthPixels

    // --- Adapter ----------------------------------------------------------------

    private inner class FocusLayoutManager(context: Context) : LinearLayoutManager(context) {
        /**
         * Set only by applyFocus; while false, canScrollVertically reports false whatever the
         * content size.
         */
        var scrollEnabled = true
        override fun canScrollVertically(): Boolean = scrollEnabled && super.canScrollVertically()
    }

    private inner class PageAdapter(val src: PdfRenderSource) :
        RecyclerView.Adapter<PageHolder>() {

        override fun getItemCount(): Int = src.pageCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
            PageHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_pdf_page, parent, false),
            )

        override fun onBindViewHolder(holder: PageHolder, position: Int) = holder.bind(position)

        /**
         * Releases the holder's jobs and bitmaps once its view leaves the cache.
         */
        override fun onViewRecycled(holder: PageHolder) = holder.recycle()
    }

    inner class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val container: FrameLayout = view.findViewById(R.id.pageContainer)
        val image: ZoomableImageView = view.findViewById(R.id.pageImage)
        val spinner: ProgressBar = view.findViewById(R.id.pageSpinner)
        val error: TextView = view.findViewById(R.id.pageError)

        var baseBitmap: Bitmap? = null
        var sharpBitmap: Bitmap? = null
        private var baseJob: Job? = null
        private var sharpJob: Job? = null
        /**
         * The page this holder shows, or -1 after recycle; render coroutines compare against it to
         * drop results that arrive after a rebind.
         */
        var page = -1

        fun bind(position: Int) {
            page = position
            val src = source ?: return
            val viewW = viewportWidth()
            val size = src.pageSizes[position]
            // The height keeps the page's aspect ratio at viewport width, with the product taken
            // in Long: 1080 px wide on a 612×792 page gives 1080·792/612 = 1397 px.
            val targetHeight = (viewW.toLong() * size.height / size.width).toInt().coerceAtLeast(1)
            container.layoutParams = container.layoutParams.apply { height = targetHeight }

            image.onSingleTap = { toggleToolbar() }
            image.onResetToBase = { restoreBase() }
            // The callbacks are reassigned on every bind, so they capture this bind's width and
            // page size; onZoomStateChanged reads page when it fires rather than the position.
            image.onSharpRenderRequested = { needZoom -> renderSharp(needZoom, viewW, size.height, size.width) }
            image.onZoomStateChanged = { z -> onPageZoomChanged(page, z) }
            // Restore focus-mode visibility for a holder that was recycled mid-focus.
            itemView.visibility = if (focusedPage >= 0 && position != focusedPage) View.INVISIBLE else View.VISIBLE

            error.visibility = View.GONE
            spinner.visibility = View.VISIBLE
            // Clears the previous page's image, so the old bitmap is not shown while the new page
            // renders.
            image.setImageDrawable(null)

            baseJob?.cancel()
            baseJob = lifecycleScope.launch {
                // Renders at viewport width, which matches the container width and height set
                // above.
                val bitmap = withContext(Dispatchers.IO) { src.renderPage(position, viewW) }
                if (page != position) {
                    bitmap?.recycle() // holder was rebound while rendering
                    return@launch
                }
                spinner.visibility = View.GONE
                if (bitmap == null) {
                    error.visibility = View.VISIBLE
                } else {
                    // Releases the base bitmap of any earlier bind only now, once its replacement
                    // is ready.
                    recycleBase()
                    baseBitmap = bitmap
                    image.setBaseBitmap(bitmap)
                }
            }
        }

        private fun renderSharp(needZoom: Float, viewW: Int, pageHeight: Int, pageWidth: Int) {
            val src = source ?: return
            val scale = needZoom.coerceAtMost(MAX_RENDER_SCALE)
            val scaledW = viewW * scale
            // Worked example: viewW 1080, needZoom 4 and a 612×792 page give scaledW 4320 and
            // 4320·5590 = 24,148,800 pixels.
            val pixels = scaledW.toLong() * (pageHeight * scaledW / pageWidth).toLong()
            // Over budget: shrink the render width so the pixel count fits.
            val targetW = if (pixels > renderPixelBudget) {
                // Continuing the example with a budget of 16,777,216: the square root of the ratio
                // is about 0.8335, so the width becomes about 1080·4·0.8335 = 3600 px, and both
                // sides shrink by the same factor.
                viewW * (scale * sqrt(renderPixelBudget.toDouble() / pixels).toFloat())
            } else {
                scaledW
            }
            val renderWidth = targetW.toInt().coerceAtLeast(viewW)
            // The sharp bitmap's width relative to the base, about 3.33 in the example; the view
            // uses it to place the sharp image at the current zoom.
            val baseScale = renderWidth.toFloat() / viewW
            val p = page
            sharpJob?.cancel()
            sharpJob = lifecycleScope.launch {
                val bitmap = withContext(Dispatchers.IO) { src.renderPage(p, renderWidth) }
                if (page != p || bitmap == null) {
                    bitmap?.recycle()
                    return@launch
                }
                // A result that arrives after the user has zoomed back to about 1× is discarded
                // instead of being shown.
                if (image.currentZoom() <= 1.01f) {
                    bitmap.recycle() // pinched all the way back while rendering
                    return@launch
                }
                // The previous sharp bitmap is recycled only when its replacement is ready to be
                // set.
                recycleSharp()
                sharpBitmap = bitmap
                image.setSharpBitmap(bitmap, baseScale)
            }
        }

        private fun restoreBase() {
            // Cancelling first stops a sharp render that is still running from showing up after
            // the reset.
            sharpJob?.cancel()
            val b = baseBitmap
            // The view is switched back to the base bitmap before the sharp one is recycled, so it
            // never draws a bitmap that has been recycled.
            if (b != null && !b.isRecycled) image.setBaseBitmap(b)
            recycleSharp()
        }

        fun recycle() {
            baseJob?.cancel()
            sharpJob?.cancel()
            // The drawable is cleared before both bitmaps are recycled, for the same reason as in
            // restoreBase.
            image.setImageDrawable(null)
            recycleSharp()
            recycleBase()
            page = -1
        }

        fun recycleBase() {
            baseBitmap?.recycle()
            baseBitmap = null
        }

        fun recycleSharp() {
            sharpBitmap?.recycle()
            sharpBitmap = null
        }
    }
}
