/*
 * Declares the JNI entry points of the sppe-android-backend library and loads it on demand.
 * ensureLoaded must succeed before any external call, because each one binds to a native symbol
 * derived from this package, object and method name; renaming or moving any of them breaks that
 * binding. Nearly every call takes the Long handle made by nativeCreate and later passed to
 * nativeDestroy. nativeOpenError, nativeVersion and nativeNdkDecodeProbe take no handle and stand
 * apart from it.
 */
package net.ralvimex.scorpioplayer2027.engine

import android.view.Surface

/**
 * Raw JNI surface of the SPPE Android backend.
 */
object SppeNative {

    /**
     * Set only after loadLibrary returns normally, so a failed load leaves it false and the next
     * ensureLoaded tries again.
     */
    @Volatile private var loaded = false

    /** Null on success; the System.loadLibrary failure text otherwise. */
    fun ensureLoaded(): String? {
        // Once loaded, further calls return at once without touching System.loadLibrary.
        if (loaded) return null
        return try {
            // The platform maps this name to libsppe-android-backend.so in the app's native
            // library folders.
            System.loadLibrary("sppe-android-backend")
            loaded = true
            null
        } catch (t: Throwable) {
            "System.loadLibrary(sppe-android-backend) failed: ${t.message}"
        }
    }

    /**
     * Read-only view of the flag for callers that must not trigger a load.
     */
    val isLoaded get() = loaded

    // Lifecycle
    external fun nativeCreate(): Long
    external fun nativeDestroy(handle: Long)
    /**
     * Surface is nullable, so null can be passed through to the native side.
     */
    external fun nativeSetSurface(handle: Long, surface: Surface?)
    external fun nativeSetForceSoftware(handle: Long, on: Boolean)

    // Open / close
    external fun nativeOpenFd(
        handle: Long,
        fd: Int,
        nameHint: String?,
        configJson: String?,
        startOffset: Long,
        length: Long,
    ): Int

    /**
     * Path-based counterpart of nativeOpenFd, with no name hint, start offset or length.
     */
    external fun nativeOpenPath(
        handle: Long,
        path: String,
        configJson: String?,
    ): Int

    external fun nativeClose(handle: Long)

    // Playback control
    external fun nativePump(handle: Long, maxWaitMs: Int): Int
    external fun nativePlay(handle: Long): Int
    external fun nativePause(handle: Long): Int
    external fun nativeSetRate(handle: Long, rate: Double): Int
    external fun nativeSetAudioDelay(handle: Long, ticks: Long): Int
    external fun nativeSeek(handle: Long, ticks: Long, mode: Int): Int
    /**
     * Returns a tick value for the most recent seek, in the same units that nativeSeek takes.
     */
    external fun nativeLastSeekLanded(handle: Long): Long

    // Selection / subtitles
    external fun nativeSelect(
        handle: Long,
        video: Int,
        audio: Int,
        sub: Int,
        sub2: Int,
    ): Int
    /**
     * kind is a plain Int code; the meaning of each value lives on the native side.
     */
    external fun nativeSelected(handle: Long, kind: Int): Int
    external fun nativeRenderSubtitle(handle: Long, atTicks: Long): Int
    external fun nativeClockNow(handle: Long): Long
    external fun nativeDuration(handle: Long): Long
    external fun nativeEof(handle: Long): Int

    // Tracks
    external fun nativeStreamCount(handle: Long): Int
    external fun nativeStreamIndexAt(handle: Long, ordinal: Int): Int
    external fun nativeSubCount(handle: Long): Int

    // JSON documents
    external fun nativeInfoJson(handle: Long): String?
    external fun nativeStatusJson(handle: Long): String?
    external fun nativeStreamJson(handle: Long, index: Int): String?
    external fun nativeSubJson(handle: Long, ordinal: Int): String?
    external fun nativeSubText(handle: Long, ordinal: Int): String?

    // External subtitles, delay and cue overrides
    external fun nativeAddExternalSubtitle(handle: Long, path: String): Int
    external fun nativeSetSubtitleDelay(handle: Long, ticks: Long): Int
    external fun nativeSubtitleDelay(handle: Long): Long
    /**
     * Takes a stream index and a tick window, and returns text or null.
     */
    external fun nativeSubPeekWindow(handle: Long, streamIndex: Int, fromTicks: Long, toTicks: Long): String?
    external fun nativeSubSetCueOverride(handle: Long, streamIndex: Int, cueOrdinal: Int, text: String?): Int
    external fun nativeSubClearOverrides(handle: Long, streamIndex: Int): Int

    /**
     * Error text tied to one handle, unlike nativeOpenError, which takes none.
     */
    external fun nativeLastError(handle: Long): String?
    external fun nativeOpenError(): String?
    external fun nativeBackend(handle: Long): String?
    external fun nativeVersion(): String?

    // libass overlay
    external fun nativeOverlayGeneration(handle: Long): Int
    /**
     * The caller allocates out and the native side writes the geometry into it.
     */
    external fun nativeOverlayGeometry(handle: Long, out: IntArray): Int
    /**
     * The caller also owns dst and must size it for the pixel data.
     */
    external fun nativeOverlayPixels(handle: Long, dst: ByteArray): Int
    external fun nativeTestOverlay(handle: Long, w: Int, h: Int, pts: Long): Int

    // Counters
    external fun nativeHwFrames(handle: Long): Int
    external fun nativeSwBlitted(handle: Long): Int
    external fun nativeAudioWrites(handle: Long): Int
    external fun nativeAudioDrops(handle: Long): Int
    external fun nativeHwSubmitFail(handle: Long): Int

    external fun nativeOverlayPushes(handle: Long): Int

    external fun nativeHdrCalls(handle: Long): Int
    external fun nativeDataSpace(handle: Long): Int

    external fun nativeOutBitDepth(handle: Long): Int
    external fun nativeOutColorFormat(handle: Long): Int

    /**
     * Fills out, the same out-array pattern as nativeOverlayGeometry.
     */
    external fun nativeVideoSize(handle: Long, out: IntArray): Int
    /**
     * Works from a file path and an optional Surface, with no player handle.
     */
    external fun nativeNdkDecodeProbe(path: String, surface: Surface?, mode: Int): String?

    external fun nativeBackendLog(handle: Long): String?
}
