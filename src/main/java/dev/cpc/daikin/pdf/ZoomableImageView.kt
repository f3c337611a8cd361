package dev.cpc.daikin.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * A page image with pinch-zoom and pan. Zoom 1 shows the base bitmap fitted to the view's width;
 * once a zoom settles above 1 the owner may swap in a sharper, wider render of the same page.
 */
class ZoomableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    var onSingleTap: (() -> Unit)? = null
    var onZoomStateChanged: ((Boolean) -> Unit)? = null
    var onSharpRenderRequested: ((Float) -> Unit)? = null
    var onResetToBase: (() -> Unit)? = null

    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f
    private var baseWidth = 0
    private var baseHeight = 0
    // How many times wider the shown bitmap is than the base one (1 for the base itself).
    private var shownScale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            zoomTo(zoom * d.scaleFactor, d.focusX, d.focusY)
            return true
        }

        override fun onScaleEnd(d: ScaleGestureDetector) = settle()
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap?.invoke()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (zoom <= 1f) return false
            panX -= dx
            panY -= dy
            applyMatrix()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun currentZoom(): Float = zoom

    fun setBaseBitmap(bitmap: Bitmap) {
        baseWidth = bitmap.width
        baseHeight = bitmap.height
        shownScale = 1f
        setImageBitmap(bitmap)
        applyMatrix()
    }

    /** [baseScale]: how many times wider [bitmap] is than the base; it is drawn over the same area. */
    fun setSharpBitmap(bitmap: Bitmap, baseScale: Float) {
        shownScale = baseScale
        setImageBitmap(bitmap)
        applyMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // While zoomed, panning belongs to this page and not to the list around it.
        if (zoom > 1f || event.pointerCount > 1) parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyMatrix()
    }

    private fun zoomTo(target: Float, focusX: Float, focusY: Float) {
        val next = target.coerceIn(1f, MAX_ZOOM)
        val wasZoomed = zoom > 1f
        // Keep the content point under the fingers' focus where it is.
        panX = focusX - (focusX - panX) * next / zoom
        panY = focusY - (focusY - panY) * next / zoom
        zoom = next
        applyMatrix()
        if (wasZoomed != zoom > 1f) onZoomStateChanged?.invoke(zoom > 1f)
    }

    /** A pinch has ended: ask for a sharp render above 1, or return to the base at 1. */
    private fun settle() {
        if (zoom <= SNAP_ZOOM) {
            // With the pan at the origin, a zoom to 1 about the origin shows the page's top.
            panX = 0f
            panY = 0f
            zoomTo(1f, 0f, 0f)
            onResetToBase?.invoke()
        } else {
            onSharpRenderRequested?.invoke(zoom)
        }
    }

    private fun fitScale(): Float =
        if (width > 0 && baseWidth > 0) width.toFloat() / baseWidth else 1f

    private fun applyMatrix() {
        val fit = fitScale()
        // Keep the zoomed content covering the view: no pan past an edge.
        val contentW = baseWidth * fit * zoom
        val contentH = baseHeight * fit * zoom
        panX = panX.coerceIn(minOf(0f, width - contentW), 0f)
        panY = panY.coerceIn(minOf(0f, height - contentH), 0f)
        imageMatrix = Matrix().apply {
            setScale(fit * zoom / shownScale, fit * zoom / shownScale)
            postTranslate(panX, panY)
        }
    }

    private companion object {
        const val MAX_ZOOM = 8f
        // A pinch that ends this close to 1 snaps back to the base view.
        const val SNAP_ZOOM = 1.01f
    }
}
