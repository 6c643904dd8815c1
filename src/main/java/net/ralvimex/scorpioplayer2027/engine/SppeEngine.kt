/*
 * Wraps a native playback engine handle behind a Kotlin API; the handle is created lazily on the
 * first open and released once by close(). Calls that change engine state go through onThread,
 * which runs them inline until startPumping creates a single scheduled executor, and afterwards
 * submits them to that executor and waits, so they never overlap the periodic pump step. Each pump
 * step advances the engine, renders subtitles at the current clock, refreshes the cached video
 * size and fires the stats, size and end callbacks. Read-only getters and drawOverlay call the
 * native side directly on the caller's thread with whatever handle is current. Surface and
 * software-decoding choices are kept in fields so applySurface can push them onto a handle created
 * later.
 */
package net.ralvimex.scorpioplayer2027.engine

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Surface
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * SPPE engine handle for Android: opening media, transport, subtitles and
 * the overlay. Native calls are serialized on the pump thread once it runs.
 *
 * The surface is kept here so it can be re-applied when the engine handle
 * is created.
 */
class SppeEngine(context: Context) {

    /**
     * Keeping the application context rather than the one passed in means the engine holds no
     * reference to a shorter-lived context.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Zero means no engine exists; volatile so getters on other threads see the value written by
     * ensureHandle() or cleared by close().
     */
    @Volatile
    private var handle: Long = 0L

    /** Adopted fd. The native side gets a detached dup; this one is closed
     *  on close() or when another fd is adopted. */
    private var pfd: ParcelFileDescriptor? = null

    /**
     * Stored even when no handle exists, so applySurface can hand it to a handle created by a
     * later open.
     */
    @Volatile
    private var surface: Surface? = null

    /**
     * Kept for the same reason as the surface: a new handle receives it in applySurface before
     * media is opened.
     */
    @Volatile
    private var forceSoftware: Boolean = false

    /** Config used when an open passes none: the fonts directory and, if
     *  available, the CA bundle. */
    private val defaultConfig: String by lazy {
        // A null CA path leaves out the ca_file key entirely rather than writing an empty value.
        val ca = SppeCaBundle.path(appContext)
        val caPart = if (ca != null) ",\"ca_file\":${jsonString(ca)}" else ""
        """{"fonts_dir":${jsonString(SppeFonts.directory(appContext))}$caPart}"""
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled
     * again; for example a\"b becomes "a\\\"b".
     */
    private fun jsonString(v: String) = "\"" +
        v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Single-thread executor of the pump. While it runs, native calls are routed onto its
     *  thread through [onThread] so they never run concurrently. */
    private var executor: ScheduledExecutorService? = null
    /** The thread that runs this engine's pump steps; set by the executor when it makes one. */
    @Volatile
    private var pumpThread: Thread? = null
    /**
     * Set by startPumping through compareAndSet, so only one caller creates the executor;
     * stopPumping clears it.
     */
    private val pumping = AtomicBoolean(false)
    /**
     * One-way flag: once set by close(), startPumping does nothing and pump steps return early.
     */
    private val closed = AtomicBoolean(false)

    // Last video size reported by the engine.
    @Volatile var videoWidth: Int = 0; private set
    /**
     * Both stay 0 until syncVideoSize sees a positive size, and are never reset to 0 afterwards.
     */
    @Volatile var videoHeight: Int = 0; private set

    /** Status JSON, delivered on the pump thread at pump cadence (host
     *  callers should not block in this hook). */
    @Volatile var onStats: ((String) -> Unit)? = null
    /**
     * Invoked on the pump thread only when the reported size differs from the cached one.
     */
    @Volatile var onVideoSizeChanged: ((Int, Int) -> Unit)? = null
    /**
     * Invoked on the pump thread on every step while the native end-of-stream flag is set, not
     * just once.
     */
    @Volatile var onEnded: (() -> Unit)? = null

    /**
     * True once ensureHandle() has created a handle, even if the open that created it then failed.
     */
    val isOpen: Boolean get() = handle != 0L

    // ---------- Open ----------

    fun open(path: String, configJson: String = "{}"): Int = onThread {
        // A non-null result from ensureLoaded is treated as a load failure and returns -1000
        // before any handle is created.
        if (SppeNative.ensureLoaded() != null) return@onThread -1000
        // ensureHandle() must run before applySurface, because applySurface does nothing while the
        // handle is still 0.
        val h = ensureHandle(); applySurface()
        SppeNative.nativeOpenPath(h, path, withDefaults(configJson))
    }

    /**
     * Returns -1001 whether the resolver throws (logged) or returns null.
     */
    fun open(uri: Uri, configJson: String = "{}"): Int = onThread {
        if (SppeNative.ensureLoaded() != null) return@onThread -1000
        val pfd = try { appContext.contentResolver.openFileDescriptor(uri, "r") }
                  catch (t: Throwable) {
                      Log.e("SppeEngine", "openFileDescriptor($uri) failed", t); null
                  }
        if (pfd == null) return@onThread -1001
        // The name hint is the last path segment, or the whole URI string when it has none.
        adoptAndOpen(pfd, uri.lastPathSegment ?: uri.toString(), configJson)
    }

    /** Adopt an already-opened fd. Ownership transfers to the engine. */
    fun open(fd: ParcelFileDescriptor, nameHint: String?, configJson: String = "{}"): Int =
        onThread {
            // Loaded here too, as the other opens do, so an fd open can be the first call.
            if (SppeNative.ensureLoaded() != null) return@onThread -1000
            adoptAndOpen(fd, nameHint ?: "fd", configJson)
        }

    /**
     * Must run through onThread like the open methods that call it. The previous fd is closed and
     * the new one stored before dup, so on a -1002 return the new fd stays adopted until close()
     * or the next adoption.
     */
    private fun adoptAndOpen(pfd: ParcelFileDescriptor, name: String, configJson: String): Int {
        val h = ensureHandle(); applySurface()
        // Close errors on the replaced fd are swallowed so the new open can proceed.
        this.pfd?.let { runCatching { it.close() } }
        this.pfd = pfd
        // The native side gets a dup of the fd; ours stays open until close().
        val dup = runCatching { pfd.dup() }.getOrNull() ?: return -1002
        // detachFd() hands the raw fd over; dup no longer owns it.
        val raw = dup.detachFd()
        // The name and the merged config go to the native side together with the detached raw fd.
        return SppeNative.nativeOpenFd(h, raw, name, withDefaults(configJson),
                                       0L, 0L)
    }

    /** An empty or "{}" config is replaced by the Android defaults (fonts
     *  dir, CA bundle); any other config is passed through unchanged. */
    private fun withDefaults(configJson: String): String =
        if (configJson.trim().let { it == "" || it == "{}" }) defaultConfig else configJson

    /**
     * Reads the volatile field once; a created handle is reused by every later call until close()
     * sets the field back to 0.
     */
    private fun ensureHandle(): Long {
        var v = handle
        if (v == 0L) { v = SppeNative.nativeCreate(); handle = v }
        return v
    }

    // ---------- Surface ----------

    fun setSurface(surface: Surface?) {
        // The field is written first, so even when no handle exists yet the surface is kept for
        // the next open.
        this.surface = surface
        onThreadVoid {
            if (handle != 0L) SppeNative.nativeSetSurface(handle, surface)
        }
    }

    /**
     * No-op without a handle; otherwise pushes both the stored surface and the software flag.
     */
    private fun applySurface() {
        if (handle == 0L) return
        SppeNative.nativeSetSurface(handle, surface)
        SppeNative.nativeSetForceSoftware(handle, forceSoftware)
    }

    fun setForceSoftware(on: Boolean) {
        // Stored first for the same reason as in setSurface.
        forceSoftware = on
        onThreadVoid { if (handle != 0L) SppeNative.nativeSetForceSoftware(handle, on) }
    }

    // ---------- Pump ----------

    /** Runs one pump step, serialized with the pump thread. */
    fun pump(maxWaitMs: Int = PUMP_MAX_WAIT_MS): Int = onThread {
        SppeNative.nativePump(handle, maxWaitMs)
    }

    /** Render the subtitle cues for `atTicks` into the overlay.
     *  Serialized through the engine executor; the pump thread normally
     *  keeps the overlay current, this renders on demand. */
    fun renderSubtitle(atTicks: Long = clockTicks()): Int = onThread {
        // The default argument clockTicks() is evaluated on the caller's thread before the call is
        // dispatched.
        SppeNative.nativeRenderSubtitle(handle, atTicks)
    }

    // ---------- Transport ----------

    fun play(): Int = onThread { SppeNative.nativePlay(handle) }
    fun pause(): Int = onThread { SppeNative.nativePause(handle) }
    fun setRate(rate: Double): Int = onThread { SppeNative.nativeSetRate(handle, rate) }

    /**
     * Ticks are 100 ns units, so a 0.25 s delay is 2_500_000 ticks.
     */
    fun setAudioDelay(ticks: Long): Int = onThread { SppeNative.nativeSetAudioDelay(handle, ticks) }

    /** Arm a seek. */
    fun seek(ticks: Long, mode: Int = 0): Int = onThread {
        SppeNative.nativeSeek(handle, ticks, mode)
    }

    /**
     * Converts with truncation toward zero: 1.5 s becomes 15_000_000 ticks.
     */
    fun seekTo(seconds: Double, mode: Int = 0): Int =
        seek(secondsToTicks(seconds), mode)

    /**
     * Each index defaults to -1 and is passed to the native side exactly as given.
     */
    fun select(video: Int = -1, audio: Int = -1,
               subPrimary: Int = -1, subSecondary: Int = -1): Int =
        onThread { SppeNative.nativeSelect(handle, video, audio, subPrimary, subSecondary) }

    fun selected(kind: Int): Int = onThread { SppeNative.nativeSelected(handle, kind) }

    // ---------- State ----------

    fun clockTicks(): Long = if (handle == 0L) 0 else SppeNative.nativeClockNow(handle)
    fun clockSeconds(): Double = ticksToSeconds(clockTicks())
    fun durationTicks(): Long = if (handle == 0L) 0 else SppeNative.nativeDuration(handle)
    fun durationSeconds(): Double = ticksToSeconds(durationTicks())

    /**
     * Any nonzero native result counts as end of stream; false without a handle.
     */
    val isEof: Boolean get() = handle != 0L && SppeNative.nativeEof(handle) != 0

    fun lastSeekLandedSeconds(): Double =
        if (handle == 0L) 0.0 else ticksToSeconds(SppeNative.nativeLastSeekLanded(handle))

    /** Media info as JSON. */
    fun infoJson(): String? = if (handle == 0L) null else SppeNative.nativeInfoJson(handle)
    /**
     * Like the other getters here, runs on the caller's thread rather than through onThread.
     */
    fun statusJson(): String? = if (handle == 0L) null else SppeNative.nativeStatusJson(handle)
    fun streamJson(index: Int): String? =
        if (handle == 0L) null else SppeNative.nativeStreamJson(handle, index)
    fun streamCount(): Int = if (handle == 0L) 0 else SppeNative.nativeStreamCount(handle)
    fun subCount(): Int = if (handle == 0L) 0 else SppeNative.nativeSubCount(handle)
    fun subJson(ordinal: Int): String? =
        if (handle == 0L) null else SppeNative.nativeSubJson(handle, ordinal)
    fun subText(ordinal: Int): String? =
        if (handle == 0L) null else SppeNative.nativeSubText(handle, ordinal)
    /**
     * Unlike the transport calls, these check the handle inside the serialized block and return -1
     * without one.
     */
    fun addExternalSubtitle(path: String): Int =
        onThread { if (handle == 0L) -1 else SppeNative.nativeAddExternalSubtitle(handle, path) }
    fun setSubtitleDelayTicks(ticks: Long): Int =
        onThread { if (handle == 0L) -1 else SppeNative.nativeSetSubtitleDelay(handle, ticks) }
    fun setSubtitleDelaySeconds(seconds: Double): Int =
        setSubtitleDelayTicks(secondsToTicks(seconds))
    fun subtitleDelayTicks(): Long =
        if (handle == 0L) 0 else SppeNative.nativeSubtitleDelay(handle)

    /** Peek the subtitle cues between `fromTicks` and `toTicks` as JSON,
     *  serialized with the pump thread. */
    fun subPeekWindow(streamIndex: Int = -1, fromTicks: Long, toTicks: Long): String? =
        onThread {
            // Returns null without a handle instead of calling the native side.
            if (handle == 0L) null
            else SppeNative.nativeSubPeekWindow(handle, streamIndex, fromTicks, toTicks)
        }

    /** Host override of the text of one subtitle cue. */
    fun subSetCueOverride(streamIndex: Int, cueOrdinal: Int, text: String?): Int =
        onThread {
            if (handle == 0L) -1
            else SppeNative.nativeSubSetCueOverride(handle, streamIndex, cueOrdinal, text)
        }
    fun subClearOverrides(streamIndex: Int = -1): Int =
        onThread { if (handle == 0L) -1 else SppeNative.nativeSubClearOverrides(handle, streamIndex) }

    /** Last engine error, or the open error when no engine exists. */
    fun lastError(): String? =
        if (handle == 0L) SppeNative.nativeOpenError() else SppeNative.nativeLastError(handle)

    /**
     * Null without a handle.
     */
    fun backendName(): String? = if (handle == 0L) null else SppeNative.nativeBackend(handle)

    // ---------- Pump thread ----------

    fun startPumping() {
        // No-op after close or while already pumping; compareAndSet ensures only one of several
        // concurrent callers creates an executor.
        if (closed.get() || !pumping.compareAndSet(false, true)) return
        // The thread itself, not its name, is what onThread compares against to detect that it is
        // already on this engine's pump thread: every engine's pump thread has the same name.
        val ex = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, PUMP_THREAD).apply { priority = Thread.NORM_PRIORITY + 1; pumpThread = this }
        }
        executor = ex
        // Fixed delay, so the 4 ms interval is counted from the end of each step, and nativePump
        // may itself wait up to 2 ms.
        ex.scheduleWithFixedDelay({
            // The handle is read once so the whole step uses one value even if close() clears the
            // field meanwhile.
            val h = handle
            // Skips steps before the first open creates a handle and after close().
            if (closed.get() || h == 0L) return@scheduleWithFixedDelay
            try {
                SppeNative.nativePump(h, PUMP_MAX_WAIT_MS)
                SppeNative.nativeRenderSubtitle(h, SppeNative.nativeClockNow(h))
                syncVideoSize(h)
                // A null status is delivered to onStats as an empty string.
                onStats?.invoke(SppeNative.nativeStatusJson(h) ?: "")
                if (SppeNative.nativeEof(h) != 0) onEnded?.invoke()
            } catch (t: Throwable) {
                Log.e("SppeEngine", "pump step failed", t)
            }
        }, 0, PUMP_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * A nonzero return from nativeVideoSize is treated as failure and leaves the cached size
     * untouched.
     */
    private fun syncVideoSize(h: Long) {
        val geo = IntArray(2)
        if (SppeNative.nativeVideoSize(h, geo) != 0) return
        val w = geo[0]; val hgt = geo[1]
        if (w <= 0 || hgt <= 0) return
        // Example: a first report of 1920x1080 against the cached 0x0 updates both fields and
        // fires the callback once; the same size on later steps fires nothing.
        if (w != videoWidth || hgt != videoHeight) {
            videoWidth = w
            videoHeight = hgt
            onVideoSizeChanged?.invoke(w, hgt)
        }
    }

    /**
     * shutdown lets a step already running finish, and this waits up to 30 s for it, so close()
     * does not destroy the handle under it; on the pump thread itself, within a step, it cannot
     * wait. Afterwards onThread runs calls inline again.
     */
    fun stopPumping() {
        pumping.set(false)
        val ex = executor
        ex?.shutdown()
        executor = null
        if (ex != null && Thread.currentThread() !== pumpThread) {
            ex.awaitTermination(30, TimeUnit.SECONDS)
        }
    }

    // ---------- GL overlay ----------

    /**
     * Reads the overlay geometry into [geo] and, when `geo[4]` is 0 and
     * [dst] is given, copies the overlay pixels into [dst].
     *
     * @param dst reusable pixel buffer, or null to only read the geometry.
     * @param geo geometry array filled by the native side; index 4 must be
     *            0 for pixels to be copied.
     * @return overlay generation.
     */
    @Synchronized
    fun drawOverlay(dst: ByteArray?, geo: IntArray): Int {
        // Runs on the caller's thread without onThread, using the handle as read here; the lock
        // keeps close() from destroying it mid-call.
        val h = handle
        if (h == 0L) return 0
        // Pick up the video size if no pump step has reported it yet.
        if (videoWidth == 0) syncVideoSize(h)
        SppeNative.nativeOverlayGeometry(h, geo)
        if (dst != null && geo[4] == 0) {
            SppeNative.nativeOverlayPixels(h, dst)
        }
        // The generation is returned whether or not pixels were copied, so callers can compare it
        // with overlayGeneration().
        return SppeNative.nativeOverlayGeneration(h)
    }

    /** Overlay generation probe — cheap, no pixels copied. */
    @Synchronized
    fun overlayGeneration(): Int =
        if (handle == 0L) 0 else SppeNative.nativeOverlayGeneration(handle)

    /** Push a synthetic overlay of size (w, h) for testing. */
    fun pushTestOverlay(w: Int, h: Int): Int =
        onThread { SppeNative.nativeTestOverlay(handle, w, h, clockTicks()) }

    // Diagnostic counters and state from the native backend.
    fun hwFrames(): Int = if (handle == 0L) 0 else SppeNative.nativeHwFrames(handle)
    fun swBlitted(): Int = if (handle == 0L) 0 else SppeNative.nativeSwBlitted(handle)
    fun audioWrites(): Int = if (handle == 0L) 0 else SppeNative.nativeAudioWrites(handle)
    fun audioDrops(): Int = if (handle == 0L) 0 else SppeNative.nativeAudioDrops(handle)
    fun hwSubmitFailures(): Int = if (handle == 0L) 0 else SppeNative.nativeHwSubmitFail(handle)
    fun hdrCalls(): Int = if (handle == 0L) 0 else SppeNative.nativeHdrCalls(handle)
    fun dataSpace(): Int = if (handle == 0L) 0 else SppeNative.nativeDataSpace(handle)
    fun outBitDepth(): Int = if (handle == 0L) 0 else SppeNative.nativeOutBitDepth(handle)
    /**
     * Returns -1 without a handle, while the other counters return 0.
     */
    fun outColorFormat(): Int = if (handle == 0L) -1 else SppeNative.nativeOutColorFormat(handle)
    fun overlayPushes(): Int = if (handle == 0L) 0 else SppeNative.nativeOverlayPushes(handle)

    /** Backend's diagnostic log; null without an engine. */
    fun backendLog(): String? =
        if (handle == 0L) null else SppeNative.nativeBackendLog(handle)

    // ---------- Close ----------

    fun close() {
        // compareAndSet makes close() idempotent; only the first call releases anything.
        if (!closed.compareAndSet(false, true)) return
        // The pump is stopped before the handle is released so later scheduled steps see the
        // closed flag and return.
        stopPumping()
        val h = handle
        // The field is cleared before the native calls so getters on other threads see 0 instead
        // of a handle being destroyed; under the lock, so a drawOverlay or overlayGeneration still
        // using the handle finishes first.
        synchronized(this) { handle = 0L }
        if (h != 0L) {
            // Each native call is wrapped separately so destroy still runs if close throws.
            runCatching { SppeNative.nativeClose(h) }
            runCatching { SppeNative.nativeDestroy(h) }
        }
        // The adopted fd is closed last, after the native engine has been released.
        pfd?.let { runCatching { it.close() } }
        pfd = null
    }

    // ---------- Threading helpers ----------

    /** Run `block` synchronously on the engine thread, or inline when the
     *  caller is already on it or no pump thread is running. */
    private fun <T> onThread(block: () -> T): T {
        // Running inline on the pump thread is required: submitting to the single-thread executor
        // from itself and waiting would deadlock.
        if (Thread.currentThread() === pumpThread) {
            return block()
        }
        val ex = executor
        // Before startPumping or after stopPumping there is no executor to serialize on, so the
        // caller's thread runs the block.
        if (ex == null || ex.isShutdown) {
            return block()
        }
        return try {
            // Waits up to 30 s. A timeout, an interruption, or an exception from the block itself
            // is rethrown as IllegalStateException, and on timeout the task stays queued or
            // running.
            ex.submit(Callable { block() }).get(30, TimeUnit.SECONDS)
        } catch (t: Throwable) {
            throw IllegalStateException("sppe engine call failed: ${t.message}", t)
        }
    }

    private fun onThreadVoid(block: () -> Unit) { onThread(block) }

    companion object {
        /**
         * Ten million ticks per second, so one tick is 100 ns.
         */
        const val TICKS_PER_SECOND = 10_000_000L

        /** Pump cadence in milliseconds. */
        private const val PUMP_INTERVAL_MS = 4L
        /** Longest wait passed to each pump call, in milliseconds. */
        private const val PUMP_MAX_WAIT_MS = 2
        private const val PUMP_THREAD = "sppe-pump"

        /**
         * Only a failure stays cached: when ensureLoaded returns null, every later loadError()
         * call asks ensureLoaded again.
         */
        @Volatile
        private var loadError: String? = null

        /**
         * toLong truncates toward zero, so 0.00000015 s becomes 1 tick and negative values round
         * up toward 0.
         */
        fun secondsToTicks(s: Double): Long = (s * TICKS_PER_SECOND).toLong()
        fun ticksToSeconds(t: Long): Double = t.toDouble() / TICKS_PER_SECOND

        @JvmStatic
        fun loadError(): String? {
            if (loadError == null) loadError = SppeNative.ensureLoaded()
            return loadError
        }

        /**
         * Null when the native library reports a load error.
         */
        @JvmStatic
        fun version(): String? = if (loadError() == null) SppeNative.nativeVersion() else null

        /** Native decode probe on [path], rendering into [surface] in the
         *  given [mode]; null if the native library failed to load. */
        @JvmStatic
        fun ndkDecodeProbe(path: String, surface: Surface?, mode: Int = 0): String? =
            if (loadError() == null) SppeNative.nativeNdkDecodeProbe(path, surface, mode) else null
    }
}
