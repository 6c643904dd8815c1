/*
 * Subtitle overlay view that, while attached, polls an SppeEngine on the UI thread every pollMs
 * and copies a changed overlay into a reused Bitmap. The tick runnable compares generations and,
 * on a change, calls pull and then invalidate. pull reads the geometry first and then the pixels
 * into geo, bytes and bitmap, which onDraw later reads to scale the image into the video
 * rectangle.
 */
package net.ralvimex.scorpioplayer2027.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import java.nio.ByteBuffer

/**
 * Draws the engine's libass overlay.
 *
 * The overlay is placed at its (dx,dy) offset inside the aspect-fit video
 * rectangle. The view polls the engine's overlay generation counter and
 * re-reads the pixels only when it changes.
 */
class SubtitleOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** The engine driving this overlay; null = draw nothing. */
    var engine: SppeEngine? = null
        set(value) {
            field = value
            // Resetting to -1 makes the first poll after a swap re-read pixels from the new
            // engine.
            lastGeneration = -1
            // A poll that found no engine ended the loop, so an attached view starts it again;
            // removing it first keeps a single loop when one is still running.
            if (isAttachedToWindow) { removeCallbacks(tick); postDelayed(tick, pollMs) }
            invalidate()
        }

    /** Interval between generation polls. */
    var pollMs: Long = 40

    private var lastGeneration = -1
    private var bitmap: Bitmap? = null
    private var bytes: ByteArray? = null
    /**
     * Filled by drawOverlay: [0] and [1] are width and height, [2] and [3] the offset in video
     * pixels; pull treats a nonzero [4] as no overlay.
     */
    private val geo = IntArray(5)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = Rect()

    /** Proof counters for the instrument overlay. */
    var drawnOverlays = 0
        private set
    val lastRect: Rect
        get() = Rect(dst)

    private val tick = object : Runnable {
        override fun run() {
            // Returns before rescheduling, so a null engine ends the loop until the view is
            // attached again or an engine is set.
            val e = engine ?: return
            val gen = e.overlayGeneration()
            if (gen != lastGeneration) {
                lastGeneration = gen
                pull(e)
                invalidate()
            }
            postDelayed(this, pollMs)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postDelayed(tick, pollMs)
    }

    override fun onDetachedFromWindow() {
        // Removed before super so no tick runs against a detached view.
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    private fun pull(e: SppeEngine) {
        // The first call passes no buffer and only fills geo, which sizes the buffer for the
        // second call.
        e.drawOverlay(null, geo)
        val w = geo[0]; val h = geo[1]
        if (geo[4] != 0 || w <= 0 || h <= 0) { bitmap = null; return }
        // Example: a 640x120 overlay needs 640*120*4 = 307200 bytes.
        val need = w * h * 4
        var buf = bytes
        // The buffer only grows, so a smaller overlay reuses the larger array and copies just need
        // bytes.
        if (buf == null || buf.size < need) { buf = ByteArray(need); bytes = buf }
        if (e.drawOverlay(buf, geo) < 0) { bitmap = null; return }
        val bmp = bitmap
        val target = if (bmp != null && bmp.width == w && bmp.height == h) bmp
        else Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bitmap = it }
        // copyPixelsFromBuffer takes the bytes in the bitmap's own ARGB_8888 memory order, with no
        // conversion.
        target.copyPixelsFromBuffer(ByteBuffer.wrap(buf, 0, need))
        drawnOverlays++
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        // Aspect-fit the video geometry, centred in the view.
        val e = engine ?: return
        val vw = e.videoWidth
        val vh = e.videoHeight
        if (vw <= 0 || vh <= 0) return
        // Example: a 1080x1920 view and 1920x1080 video give scale min(0.5625, 1.78) = 0.5625, so
        // pw=1080, ph=607, ox=0 and oy=656.
        val scale = minOf(width.toFloat() / vw, height.toFloat() / vh)
        val pw = (vw * scale).toInt()
        val ph = (vh * scale).toInt()
        val ox = (width - pw) / 2
        val oy = (height - ph) / 2
        // The offset is in video pixels, so it scales by the same factor as the video before
        // adding the letterbox origin.
        val sx = geo[2] * scale
        val sy = geo[3] * scale
        dst.set(ox + sx.toInt(), oy + sy.toInt(),
            ox + sx.toInt() + (bmp.width * scale).toInt(),
            oy + sy.toInt() + (bmp.height * scale).toInt())
        canvas.drawBitmap(bmp, null, dst, paint)
    }
}
