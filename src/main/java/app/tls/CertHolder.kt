package app.tls

import app.cert.CertSource

/** Holds the source of a connection's certificates, if it has one. */
class CertHolder(val certSource: CertSource?)
