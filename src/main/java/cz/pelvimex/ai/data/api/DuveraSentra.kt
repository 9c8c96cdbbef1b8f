package cz.pelvimex.ai.data.api

import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Pevná důvěra k vlastnímu serveru nezávisle na systémovém CA storu.
 *
 * Certifikát se známým SHA-256 otiskem se přijme vždy; ostatní certifikáty
 * procházejí běžným systémovým ověřením. Pro vlastní hosty se navíc toleruje
 * neshoda jména, pokud server předloží certifikát se známým otiskem.
 */
object DuveraSentra {

    /**
     * Entries must be lowercase hex with no separators, the format otisk() produces, or they will
     * never match.
     */
    private val OTISKY = setOf("190d9003643b48821f9f6b3f470e95eaf1b3ee653a4ad3791ccee51e67abe60c")

    private val NASI = setOf(
        "203.0.113.10", "server.example",
        "10.0.0.244", "10.66.66.1"
    )

    // systémový správce důvěry, vytvořený až při prvním použití
    private val delegat: X509TrustManager by lazy {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the platform's default trust store.
        tmf.init(null as KeyStore?)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private val spravce = object : X509TrustManager {
        override fun checkClientTrusted(ch: Array<out X509Certificate>?, at: String?) =
            delegat.checkClientTrusted(ch, at)

        override fun checkServerTrusted(ch: Array<out X509Certificate>?, at: String?) {
            // Only the first (leaf) certificate is hashed; the rest of the chain is not checked
            // against OTISKY.
            val predstavena = ch?.firstOrNull()
            // certifikát se známým otiskem se přijme; jinak platí systémová pravidla
            if (predstavena != null && predstavena.otisk() in OTISKY) return
            delegat.checkServerTrusted(ch, at)
        }

        // vydavatelé se přebírají ze systémového správce
        override fun getAcceptedIssuers() = delegat.acceptedIssuers
    }

    /**
     * Default hostname check first; a name in NASI that fails it passes only if the leaf
     * certificate's fingerprint is in OTISKY.
     */
    private val overovac = HostnameVerifier { jmeno, sezeni ->
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(jmeno, sezeni)) true
        else jmeno in NASI && (
                // vlastní host projde jen s certifikátem se známým otiskem
                (sezeni.peerCertificates.firstOrNull() as? X509Certificate)?.otisk() in OTISKY
                )
    }

    private val kontext: SSLContext by lazy {
        // No key managers, so no client certificate is offered.
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(spravce), null) }
    }

    /** SHA-256 otisk certifikátu hexadecimálně, malými písmeny, bez oddělovačů. */
    @Throws(CertificateEncodingException::class)
    private fun X509Certificate.otisk(): String = MessageDigest.getInstance("SHA-256")
        .digest(encoded).joinToString("") { "%02x".format(it) }

    fun uprav(b: OkHttpClient.Builder): OkHttpClient.Builder =
        b.sslSocketFactory(kontext.socketFactory, spravce).hostnameVerifier(overovac)

    /**
     * Plain HTTP connections are returned unchanged.
     */
    fun uprav(c: HttpURLConnection): HttpURLConnection {
        if (c is HttpsURLConnection) {
            c.sslSocketFactory = kontext.socketFactory
            c.hostnameVerifier = overovac
        }
        return c
    }
}
