package app.cert

import java.security.cert.Certificate

/** Supplies a peer's certificate chain. */
fun interface CertSource {
    fun certificates(): List<Certificate>
}
