/*
 * Builds, once per process, a folder of system font files under the app's files directory and
 * returns its path. directory() keeps the answer in a volatile field, and link() places each font
 * by symlink or copy. The list order decides which fonts are tried; any file that is already
 * present or newly placed counts toward the total that picks the folder over /system/fonts.
 */
package net.ralvimex.scorpioplayer2027.engine

import android.content.Context
import java.io.File
import java.nio.file.Files

/**
 * Building the font directory libass needs to render text.
 *
 * System fonts are linked (or copied, when linking fails) into a private
 * directory; if none could be linked, /system/fonts is used directly.
 */
object SppeFonts {
    private const val DIR = "sppe-fonts"

    /** Primary fonts: target file name to system source path. */
    private val PRIMARY = listOf(
        "00-Roboto-Regular.ttf" to "/system/fonts/Roboto-Regular.ttf",
        "00-RobotoFlex-Regular.ttf" to "/system/fonts/RobotoFlex-Regular.ttf",
        "01-DroidSans.ttf" to "/system/fonts/DroidSans.ttf",
    )

    /** best-effort extras; absent ones are skipped. */
    private val EXTRA = listOf(
        "NotoSansCJK-Regular.ttc",
        "NotoSansArabic-Regular.ttf",
        "NotoSansDevanagari-Regular.ttf",
        "NotoSansHebrew-Regular.ttf",
        "NotoSansThai-Regular.ttf",
        "NotoSansSymbols-Regular.ttf",
        "NotoColorEmoji.ttf",
        "DroidSansFallback.ttf",
    )

    /**
     * Written only inside the lock and read before taking it, so later callers skip all file work.
     */
    @Volatile private var cached: String? = null

    fun directory(context: Context): String {
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so two racing first callers don't both build the
            // folder.
            cached?.let { return it }
            val dir = File(context.filesDir, DIR)
            // A failed mkdirs is ignored; every link then fails, linked stays 0 and the system
            // folder is returned.
            runCatching { if (!dir.isDirectory) dir.mkdirs() }
            var linked = 0
            PRIMARY.forEach { (name, src) -> if (link(File(src), File(dir, name))) linked++ }
            EXTRA.forEach { name ->
                if (link(File("/system/fonts/$name"), File(dir, name))) linked++
            }
            // Example: if only Roboto-Regular.ttf exists on the device, linked is 1 and the
            // private folder is used.
            val out = if (linked > 0) dir.absolutePath else "/system/fonts"
            cached = out
            return out
        }
    }

    private fun link(src: File, dst: File): Boolean {
        if (!src.isFile) return false
        // An existing destination counts as linked as is, so files placed on an earlier run are
        // reused.
        if (dst.exists()) return true
        return runCatching {
            // createSymbolicLink throws when links are unsupported or refused, which sends control
            // to the copy below.
            Files.createSymbolicLink(dst.toPath(), src.toPath())
            true
        }.getOrElse {
            // Symlink failed; fall back to copying the file.
            runCatching { src.copyTo(dst, overwrite = true); true }.getOrDefault(false)
        }
    }
}
