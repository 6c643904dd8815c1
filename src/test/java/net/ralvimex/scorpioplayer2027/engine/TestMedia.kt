/*
 * Writes the small media files that the tests play: Y4M clips and a SubRip file.
 */
package net.ralvimex.scorpioplayer2027.engine

import java.io.File
import org.robolectric.RuntimeEnvironment

/** The app's context as Robolectric builds it; its folders are fresh for each test. */
val app get() = RuntimeEnvironment.getApplication()

/** A Y4M clip of [frames] frames of w x h at [fps] (10 fps, two seconds by default). */
fun y4m(
    name: String = "clip.y4m", w: Int = 96, h: Int = 64, frames: Int = 20,
    chroma: String = "420", frameBytes: Int = w * h * 3 / 2, fps: String = "10:1",
): File = File(app.cacheDir, name).apply {
    outputStream().use { out ->
        out.write("YUV4MPEG2 W$w H$h F$fps Ip A1:1 C$chroma\n".toByteArray())
        repeat(frames) { out.write("FRAME\n".toByteArray()); out.write(ByteArray(frameBytes)) }
    }
}

/** Two cues, the second with two lines; with a BOM and CRLF line ends, as SubRip allows. */
fun srt(name: String = "subs.srt"): File = File(app.cacheDir, name).apply {
    writeText("\uFEFF1\r\n00:00:00,200 --> 00:00:00,800\r\nHello\r\n\r\n" +
        "2\r\n00:00:01,000 --> 00:00:01,500\r\nTwo\r\nlines\r\n")
}
