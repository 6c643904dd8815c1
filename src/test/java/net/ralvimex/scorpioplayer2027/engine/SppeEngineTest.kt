/*
 * Tests SppeEngine's jobs on the native engine stand-in: loading, opening a path, surface and
 * software flag, the pump thread, transport, seeking, tracks, diagnostics, the probe and close.
 */
package net.ralvimex.scorpioplayer2027.engine

import android.graphics.SurfaceTexture
import android.view.Surface
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SppeEngineTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own engine.
     */
    private val e = SppeEngine(app)

    @After fun closeEngine() = e.close()

    /**
     * The !! fails the test with a NullPointerException when statusJson gives null, for example
     * before any open.
     */
    private fun status() = JSONObject(e.statusJson()!!)

    @Test fun loadsAndNamesVersion() {
        // A null loadError means the native library loaded.
        assertNull(SppeEngine.loadError())
        assertTrue(SppeEngine.version()!!.startsWith("sppe-stand-in "))
    }

    @Test fun openPathFillsInDefaultConfig() {
        val clip = y4m()
        assertEquals(0, e.open(clip.path, "{}"))
        val info = JSONObject(e.infoJson()!!)
        assertEquals("clip.y4m", info.getString("name"))
        assertEquals(clip.length(), info.getLong("size"))
        // 20 frames at 10 fps is 2 s, and at 10_000_000 ticks a second that is 20_000_000.
        assertEquals(20_000_000L, info.getLong("duration"))
        assertEquals(96 to 64, info.getInt("width") to info.getInt("height"))
        val config = JSONObject(info.getString("config"))
        // Both keys are compared with what the helpers return, so only the passing-through of the
        // values is checked, not their contents.
        assertEquals(SppeFonts.directory(app), config.getString("fonts_dir"))
        assertEquals(SppeCaBundle.path(app), config.getString("ca_file"))
        // Any other config goes through unchanged.
        assertEquals(0, e.open(clip.path, """{"k":1}"""))
        assertEquals("""{"k":1}""", JSONObject(e.infoJson()!!).getString("config"))
    }

    @Test fun openErrorsSayWhy() {
        val missing = File(app.cacheDir, "missing.y4m").path
        // A missing file gives -2 and a file that isn't Y4M gives -22; both put the file's name
        // into lastError.
        assertEquals(-2, e.open(missing))
        assertTrue(e.lastError()!!, e.lastError()!!.contains("missing.y4m: No such file"))
        val text = File(app.cacheDir, "notes.y4m").apply { writeText("hello\n") }
        assertEquals(-22, e.open(text.path))
        assertTrue(e.lastError()!!.contains("notes.y4m: not a YUV4MPEG2 file"))
        // A failed open leaves no info behind.
        assertNull(e.infoJson())
        // Before any handle, lastError is the process-wide open error.
        assertEquals(e.lastError(), SppeEngine(app).lastError())
    }

    @Test fun surfaceAndSoftwareFlagReachHandleCreatedLater() {
        // The surface is set before any handle exists, so it must be kept and given to the handle
        // that open creates.
        e.setSurface(Surface(SurfaceTexture(0)))
        assertEquals(0, e.open(y4m().path))
        assertEquals("hw", e.backendName())
        val soft = SppeEngine(app)
        soft.setSurface(Surface(SurfaceTexture(0)))
        // The software flag wins over a surface: the same setup then reports "sw". This engine is
        // closed here because @After closes only e.
        soft.setForceSoftware(true)
        soft.open(y4m().path)
        assertEquals("sw", soft.backendName())
        soft.close()
    }

    @Test fun pumpThreadFiresCallbacksUntilTheEnd() {
        val sizes = CopyOnWriteArrayList<Pair<Int, Int>>()
        val stats = CopyOnWriteArrayList<String>()
        val ended = CountDownLatch(1)
        e.onVideoSizeChanged = { w, h -> sizes += w to h }
        e.onStats = { stats += it }
        e.onEnded = { ended.countDown() }
        e.open(y4m().path)
        e.startPumping()
        // At rate 10 the two-second clip ends after about 0.2 s of real time.
        e.setRate(10.0)
        assertEquals(0, e.play())
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        // The size callback fires exactly once for the whole clip.
        assertEquals(listOf(96 to 64), sizes)
        assertEquals(96, e.videoWidth)
        assertTrue(stats.any { JSONObject(it).getString("state") == "playing" })
        assertTrue(e.isEof)
        // At the end the clock rests exactly on the duration.
        assertEquals(e.durationTicks(), e.clockTicks())
        // Without a surface, every one of the 20 frames goes through the software blit.
        assertEquals(20, e.swBlitted())
        e.stopPumping()
        // The 20 ms lets a pump step that is already running finish before the stats are counted.
        Thread.sleep(20)
        val steps = stats.size
        e.seek(0)
        e.play()
        Thread.sleep(30)
        // Playing for 30 ms adds no stats once the pump thread has stopped, so callbacks come only
        // from pumping.
        assertEquals(steps, stats.size)
        // By hand, one step presents the frames whose starts the clock passed.
        assertTrue(e.pump() > 0)
        assertTrue(e.clockTicks() > 0)
    }

    @Test fun transportPausesRatesAndDelays() {
        // Before open there is no handle, so play returns -1.
        assertEquals(-1, e.play())
        e.open(y4m().path)
        assertEquals(2.0, e.durationSeconds(), 0.0)
        // A freshly opened clip starts paused.
        assertEquals("paused", status().getString("state"))
        e.play()
        assertEquals("playing", status().getString("state"))
        assertEquals(0, e.pause())
        assertEquals("paused", status().getString("state"))
        // A rate of zero is refused with -22.
        assertEquals(-22, e.setRate(0.0))
        assertEquals(0, e.setRate(2.0))
        // The delay is in ticks: 2_500_000 is 0.25 s.
        assertEquals(0, e.setAudioDelay(2_500_000))
        assertEquals(2.0, status().getDouble("rate"), 0.0)
        assertEquals(2_500_000L, status().getLong("audio_delay"))
        assertFalse(e.isEof)
    }

    @Test fun seekLandsByMode() {
        e.open(y4m().path)
        // 1.5 s is the start of frame 15 at 10 fps, so a seek in the default mode lands exactly on
        // it.
        assertEquals(0, e.seekTo(1.5))
        assertEquals(1.5, e.lastSeekLandedSeconds(), 0.0)
        assertEquals(1.5, e.clockSeconds(), 0.0)
        // Mode 0 lands on the start of the frame that holds the target, mode 1 on the target.
        e.seekTo(1.55, 0)
        // 1.55 s falls inside frame 15, which runs from 1.5 to 1.6 s.
        assertEquals(1.5, e.lastSeekLandedSeconds(), 0.0)
        e.seekTo(1.55, 1)
        assertEquals(1.55, e.lastSeekLandedSeconds(), 1e-9)
        // Only modes 0 and 1 are accepted.
        assertEquals(-22, e.seekTo(1.0, 2))
        // Targets past the end clamp to the 2.0 s duration, and targets before the start clamp to
        // 0.
        e.seekTo(9.0, 1)
        assertEquals(2.0, e.lastSeekLandedSeconds(), 0.0)
        e.seekTo(-1.0, 1)
        assertEquals(0.0, e.lastSeekLandedSeconds(), 0.0)
        // At 30000:1001 frame 1 starts at 333_666.7 ticks, kept as 333_666: a seek there is on it.
        e.open(y4m(fps = "30000:1001").path)
        e.seek(333_666)
        // The truncated frame start counts as the frame, so the clock isn't pushed back to frame
        // 0.
        assertEquals(333_666L, e.clockTicks())
    }

    @Test fun tracksSelectOnlyStreamsOfTheirKind() {
        e.open(y4m().path)
        // The clip has only its video stream, at index 0.
        assertEquals(1, e.streamCount())
        val video = JSONObject(e.streamJson(0)!!)
        assertEquals("video", video.getString("type"))
        assertEquals(20, video.getInt("frames"))
        assertNull(e.streamJson(1))
        assertEquals(0, e.select(video = 0))
        // selected takes a kind: 0 gives the video stream, while 1 (audio here) has none.
        assertEquals(0, e.selected(0))
        assertEquals(-1, e.selected(1))
        // Stream 0 is video, so it can't be chosen as audio.
        assertEquals(-22, e.select(audio = 0))
        // A valid video choice doesn't save the call: one wrong kind fails the whole select.
        assertEquals(-22, e.select(video = 0, subPrimary = 0))
        // Kind 2, the subtitle slot, has nothing chosen until a subtitle is added.
        assertEquals(-1, e.selected(2))
    }

    @Test fun diagnosticsCountFramesAndDescribeMedia() {
        e.setSurface(Surface(SurfaceTexture(0)))
        // With 444p10, all three planes are full size at two bytes a sample: 96 * 64 * 3 * 2 = 96
        // * 64 * 6.
        e.open(y4m(chroma = "444p10", frames = 4, frameBytes = 96 * 64 * 6).path)
        assertEquals(10, e.outBitDepth())
        assertEquals(444, e.outColorFormat())
        // Four frames at rate 100 last about 4 ms of real time.
        e.setRate(100.0)
        e.play()
        val deadline = System.nanoTime() + 5_000_000_000
        // Pumping is done by hand here, with no pump thread, and stops at end of file or after 5
        // s.
        while (!e.isEof && System.nanoTime() < deadline) { e.pump(); Thread.sleep(1) }
        // With a surface, all four frames take the hardware path and none is blitted.
        assertEquals(4 to 0, e.hwFrames() to e.swBlitted())
        val log = e.backendLog()!!
        for (line in listOf("create", "surface set", "open clip.y4m", "rate 100", "play")) {
            assertTrue(line, log.contains(line))
        }
    }

    @Test fun decodeProbeReadsTheFile() {
        val clip = y4m()
        clip.appendBytes(ByteArray(100)) // a frame cut short is not counted
        // The probe is a static call that needs no engine; with a null second argument it reports
        // no surface.
        val ok = JSONObject(SppeEngine.ndkDecodeProbe(clip.path, null)!!)
        assertTrue(ok.getBoolean("ok"))
        assertEquals(20, ok.getInt("frames"))
        assertFalse(ok.getBoolean("surface"))
        val bad = JSONObject(SppeEngine.ndkDecodeProbe(clip.path + ".gone", null)!!)
        assertFalse(bad.getBoolean("ok"))
        // A missing file gives ok false and the error text, not an exception.
        assertTrue(bad.getString("error").contains("No such file"))
    }

    @Test fun closeReleasesOnceAndLeavesNoHandle() {
        e.open(y4m().path)
        // Close is called while the pump thread still runs.
        e.startPumping()
        e.close()
        // A second close must do nothing.
        e.close()
        assertFalse(e.isOpen)
        assertNull(e.infoJson())
        assertNull(e.backendName())
        assertEquals(0L, e.durationTicks())
        assertEquals(-1, e.outColorFormat())
        // After close, each query gives its empty value (null, 0 or -1), and play gives -1.
        assertEquals(-1, e.play())
    }

    /** Holds an engine inside a call that [enter] starts and checks that close() waits for it. */
    private fun assertCloseWaitsFor(enter: (SppeEngine, () -> Unit) -> Unit) {
        val engine = SppeEngine(app)
        engine.open(y4m().path)
        val inside = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The hold callback signals inside and then blocks until release, which keeps the engine
        // within the call that fired it.
        enter(engine) { inside.countDown(); release.await() }
        assertTrue(inside.await(5, TimeUnit.SECONDS))
        val closer = thread { engine.close() }
        // After 300 ms close must still be blocked behind the held call.
        closer.join(300)
        assertTrue(closer.isAlive)
        release.countDown()
        // Once released, close has to finish within 5 s.
        closer.join(5_000)
        assertFalse(closer.isAlive)
    }

    @Test fun closeWaitsForCallsStillUsingTheHandle() {
        // A pump step, held in its stats callback.
        assertCloseWaitsFor { engine, hold -> engine.onStats = { hold() }; engine.startPumping() }
        // A drawOverlay on a render thread, held in the size callback it fires before the overlay.
        assertCloseWaitsFor { engine, hold ->
            engine.onVideoSizeChanged = { _, _ -> hold() }
            // drawOverlay runs on its own thread with no pixel buffer and a five-int geometry
            // array.
            thread { engine.drawOverlay(null, IntArray(5)) }
        }
    }
}
