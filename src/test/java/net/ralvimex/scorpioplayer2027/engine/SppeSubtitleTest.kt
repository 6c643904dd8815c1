/*
 * Tests the subtitle and overlay jobs: external SubRip subtitles, their delay, the rendered
 * overlay, the cue window and overrides, the test overlay and SubtitleOverlayView.
 */
package net.ralvimex.scorpioplayer2027.engine

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Before each test, opens the default two-second 96x64 clip and adds srt(), so cue 1 "Hello" runs
 * from 0.2 to 0.8 s and cue 2 "Two\nlines" from 1.0 to 1.5 s. Text is read through textAt, which
 * seeks in exact mode before reading. Overlay checks read the five ints that drawOverlay puts into
 * geo: width, height, x, y and a last value. The overlay is centred and sits 64 / 20 = 3 pixels
 * above the bottom of the video.
 */
@RunWith(RobolectricTestRunner::class)
class SppeSubtitleTest {
    private val e = SppeEngine(app)
    /**
     * Reused by every drawOverlay call; a null pixel buffer fills only this array.
     */
    private val geo = IntArray(5)

    @Before fun openClipWithSubtitle() {
        e.open(y4m().path)
        // The subtitle becomes stream 1 after the video, and the call returns that index.
        assertEquals(1, e.addExternalSubtitle(srt().path))
    }

    @After fun closeEngine() = e.close()

    /**
     * Mode 1 lands on the exact time, so the checks can sit just inside or outside a cue.
     */
    private fun textAt(seconds: Double): String? { e.seekTo(seconds, 1); return e.subText(0) }

    @Test fun externalSubtitleShowsItsCues() {
        assertEquals(1, e.subCount())
        assertEquals(2, e.streamCount())
        val sub = JSONObject(e.subJson(0)!!)
        assertEquals(1 to 2, sub.getInt("index") to sub.getInt("cues"))
        // Adding the subtitle also selects it in the subtitle slot.
        assertEquals(1, e.selected(2))
        assertEquals("Hello", textAt(0.5))
        // 0.9 s falls in the gap between the two cues.
        assertNull(textAt(0.9))
        // The CRLF inside the cue comes back as "\n".
        assertEquals("Two\nlines", textAt(1.2))
        val missing = app.cacheDir.path + "/gone.srt"
        assertEquals(-2, e.addExternalSubtitle(missing))
        assertTrue(e.lastError()!!.contains("gone.srt: No such file"))
        val empty = srt("empty.srt").apply { writeText("no cues here\n") }
        // A file with no cues is refused with -22 and isn't added, so the count stays 1.
        assertEquals(-22, e.addExternalSubtitle(empty.path))
        assertEquals(1, e.subCount())
    }

    @Test fun delayMovesWhenCuesShow() {
        assertEquals(0, e.setSubtitleDelaySeconds(0.5))
        // 0.5 s is 5_000_000 ticks.
        assertEquals(5_000_000L, e.subtitleDelayTicks())
        // With the delay, cue 1 shows from 0.7 to 1.3 s.
        assertNull(textAt(0.5))
        assertEquals("Hello", textAt(0.7))
        // At 1.3 s the delayed cue 1 has just ended, so its end is exclusive. Cue 2 now starts at
        // 1.5 s.
        assertNull(textAt(1.3))
    }

    @Test fun renderSubtitleDrawsTheCueAtTheBottom() {
        val gen = e.overlayGeneration()
        // It returns 1 when the overlay changed, and the generation moves on.
        assertEquals(1, e.renderSubtitle(SppeEngine.secondsToTicks(1.2)))
        assertTrue(e.overlayGeneration() > gen)
        e.drawOverlay(null, geo)
        // "lines" is 5 cells of 8x16, two lines; centred, 64 / 20 above the bottom of 96x64.
        assertEquals(listOf(40, 32, 28, 29, 0), geo.toList())
        // 40x32 pixels at four bytes each.
        val px = ByteArray(40 * 32 * 4)
        e.drawOverlay(px, geo)
        // "Two" is centred on its line: its first cell starts at x = 8, opaque white.
        assertEquals(listOf<Byte>(0, 0, 0, 0), px.slice(0..3))
        // "Two" is three cells, 24 pixels wide, so (40 - 24) / 2 = 8 and the bytes start at 8 * 4
        // = 32. Bytes of -1 are 255.
        assertEquals(listOf<Byte>(-1, -1, -1, -1), px.slice(32..35))
        // At 1.3 s cue 2 still shows, so nothing changes and it returns 0.
        assertEquals(0, e.renderSubtitle(SppeEngine.secondsToTicks(1.3)))
        // At 0.9 s no cue shows, so the overlay changes again.
        assertEquals(1, e.renderSubtitle(SppeEngine.secondsToTicks(0.9)))
        e.drawOverlay(null, geo)
        assertEquals(1, geo[4])
    }

    @Test fun peekWindowAndOverridesChangeTheText() {
        // The first argument picks the stream: -1 and 1 both reach the one subtitle, and 3 matches
        // nothing. Cue 2 starts at exactly 10_000_000, so the window's end is exclusive.
        val window = JSONArray(e.subPeekWindow(-1, 0, 10_000_000)!!)
        assertEquals(1, window.length())
        assertEquals("Hello", window.getJSONObject(0).getString("text"))
        // A window from 0.5 to 1.5 s overlaps both cues.
        assertEquals(2, JSONArray(e.subPeekWindow(1, 5_000_000, 15_000_000)!!).length())
        assertEquals(0, e.subSetCueOverride(1, 0, "Hi"))
        assertEquals("Hi", textAt(0.5))
        assertEquals("Hi", JSONArray(e.subPeekWindow(-1, 0, 10_000_000)!!).getJSONObject(0).getString("text"))
        e.renderSubtitle(SppeEngine.secondsToTicks(0.5))
        e.drawOverlay(null, geo)
        // "Hi" is two cells of 8 pixels, so the overlay width is 16.
        assertEquals(16, geo[0])
        assertEquals(0, e.subClearOverrides())
        assertEquals("Hello", textAt(0.5))
        // Cue index 2 is past the two cues, and stream 0 is video, so both are refused.
        assertEquals(-22, e.subSetCueOverride(1, 2, "x"))
        assertEquals(-22, e.subSetCueOverride(0, 0, "x"))
        assertNull(e.subPeekWindow(3, 0, 10_000_000))
    }

    @Test fun testOverlayIsPushedIntoTheOverlay() {
        val pushes = e.overlayPushes()
        assertEquals(0, e.pushTestOverlay(20, 10))
        assertEquals(pushes + 1, e.overlayPushes())
        val px = ByteArray(20 * 10 * 4)
        e.drawOverlay(px, geo)
        // The test overlay is placed like a cue: x = (96 - 20) / 2 = 38, and y = 64 - 10 - 3 = 51.
        assertEquals(listOf(20, 10, 38, 51, 0), geo.toList())
        val at = (2 * 20 + 3) * 4 // x = 3, y = 2
        // The pixel at (3, 2) holds its own x and y in its first two bytes, then 128 and 255.
        assertEquals(listOf<Byte>(3, 2, -128, -1), px.slice(at until at + 4))
        assertEquals(-22, e.pushTestOverlay(0, 10))
    }

    @Test fun overlayViewDrawsAPlayingEnginesSubtitleAspectFit() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = SubtitleOverlayView(activity)
        activity.setContentView(view)
        e.startPumping()
        e.seekTo(0.3, 1)
        e.setRate(0.1) // "Hello" shows for five seconds of real time
        e.play()
        // A poll that finds no engine ends the loop; setting one must start it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.pollMs))
        view.engine = e
        val deadline = System.nanoTime() + 5_000_000_000
        // The main looper only runs when idled, so the loop advances it one poll period at a time
        // until an overlay is drawn or 5 s pass.
        while (view.drawnOverlays == 0 && System.nanoTime() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.pollMs))
        }
        assertTrue(view.drawnOverlays > 0)
        val drawn = mutableListOf<Rect>()
        // The canvas records only where each bitmap is drawn.
        val canvas = object : Canvas() {
            override fun drawBitmap(b: Bitmap, src: Rect?, dst: Rect, p: Paint?) { drawn += Rect(dst) }
        }
        // 96x64 video in 192x256: scale 2, letterbox origin (0, 64); the cue is 40x16 at (28, 45).
        view.layout(0, 0, 192, 256)
        view.draw(canvas)
        // The scale is min(192 / 96, 256 / 64) = 2, and the 96x128 spare height gives a top of 64.
        // So the cue lands at (28 * 2, 64 + 45 * 2) = (56, 154) with size 80x32.
        assertEquals(listOf(Rect(56, 154, 136, 186)), drawn)
        assertEquals(Rect(56, 154, 136, 186), view.lastRect)
        view.engine = null
        drawn.clear()
        view.draw(canvas)
        // With no engine, nothing is drawn.
        assertEquals(emptyList<Rect>(), drawn)
    }
}
