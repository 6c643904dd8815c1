/*
 * Tests the engine's helpers: the CA bundle, the font folder and the tick conversions.
 */
package net.ralvimex.scorpioplayer2027.engine

import java.io.File
import java.security.cert.CertificateFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks that the CA bundle parses as X.509 certificates and is cached, that the font folder falls
 * back under Robolectric, and how ticks are rounded.
 */
@RunWith(RobolectricTestRunner::class)
class SppeSupportTest {

    @Test fun caBundleIsOnePemFileOfTrustedCertificates() {
        val path = SppeCaBundle.path(app)!!
        val certs = File(path).inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificates(it)
        }
        assertTrue(certs.size > 1)
        assertTrue(File(path).readText().startsWith("-----BEGIN CERTIFICATE-----\n"))
        // A second call returns the cached path.
        assertEquals(path, SppeCaBundle.path(app))
    }

    @Test fun fontsFallBackToSystemFolderWithoutSystemFonts() {
        assertEquals("/system/fonts", SppeFonts.directory(app))
    }

    @Test fun ticksTruncateTowardZero() {
        assertEquals(15_000_000L, SppeEngine.secondsToTicks(1.5))
        // 0.00000015 s is 1.5 ticks, which truncates to 1; the negative value gives -1, not the
        // floor value -2.
        assertEquals(1L, SppeEngine.secondsToTicks(0.00000015))
        assertEquals(-1L, SppeEngine.secondsToTicks(-0.00000015))
        assertEquals(1.5, SppeEngine.ticksToSeconds(15_000_000L), 0.0)
    }
}
