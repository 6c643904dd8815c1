/*
 * Builds, once per process, one PEM file of the device's trusted CA certificates under the app's
 * files directory and returns its path, for the engine's ca_file config key. path() keeps the
 * answer in a volatile field, as SppeFonts does for its font folder.
 */
package net.ralvimex.scorpioplayer2027.engine

import android.content.Context
import java.io.File
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The CA bundle handed to the native engine, which can't read the platform's trust store itself.
 */
object SppeCaBundle {
    private const val FILE = "sppe-ca-bundle.pem"

    /**
     * Written only inside the lock and read before taking it. A null answer is not kept, so a
     * later caller tries again.
     */
    @Volatile private var cached: String? = null

    /**
     * Path of the PEM file, or null when there are no trusted CA certificates or the file can't
     * be written.
     */
    fun path(context: Context): String? {
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so two racing first callers don't both write the file.
            cached?.let { return it }
            val out = runCatching {
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore selects the platform's default trusted CAs.
                tmf.init(null as KeyStore?)
                val certs = tmf.trustManagers.filterIsInstance<X509TrustManager>()
                    .flatMap { it.acceptedIssuers.asList() }
                if (certs.isEmpty()) return null
                // PEM wraps the base64 DER at 64 characters a line.
                val b64 = Base64.getMimeEncoder(64, "\n".toByteArray())
                val file = File(context.filesDir, FILE)
                file.writeText(certs.joinToString("") {
                    "-----BEGIN CERTIFICATE-----\n${b64.encodeToString(it.encoded)}\n" +
                        "-----END CERTIFICATE-----\n"
                })
                file.absolutePath
            }.getOrNull()
            cached = out
            return out
        }
    }
}
