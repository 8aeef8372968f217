/*
 * Acts as a parameterless function whose result is picked by the integer kind fixed at
 * construction. invoke casts the single payload to the type that kind expects and derives one
 * value from it. Any kind other than zero to four falls through to the resolved certificate list.
 * A payload of the wrong type therefore shows up only as a ClassCastException when the function is
 * called, not when it is built.
 */
package androidx.lifecycle

import android.provider.Settings
import app.analytics.sync.AnalyticsService
import app.cert.CertSource
import app.data.KeyedHolder
import app.db.DatabaseConfig
import app.db.DatabaseHelper
import app.tls.CertHolder
import app.util.HelperOptions
import java.io.File
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Supplies one of several values, chosen by [kind] and built from [payload].
 */
class ValueSupplier(val kind: Int, val payload: Any?) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val owner = payload as ViewModelStoreOwner
                val store = SavedStateHandlesVMFactory()
                return ViewModelProvider(owner, store)["androidx.lifecycle.internal.SavedStateHandlesVM", SavedStateHandlesVM::class.java]
            }
            1 -> {
                val keyed = payload as KeyedHolder
                return keyed.registry.lookup(keyed.key())
            }
            2 -> {
                val cfg = payload as DatabaseConfig
                // A non-null name with the no-backup flag set becomes an absolute path under
                // noBackupFilesDir. Otherwise the name passes through unchanged, null included.
                val name = if (cfg.name != null && cfg.useNoBackupDirectory) {
                    val dir = cfg.context.noBackupFilesDir
                    File(dir, cfg.name).absolutePath
                } else {
                    cfg.name
                }
                val helper = DatabaseHelper(cfg.context, name, HelperOptions(14, null), cfg.callback, cfg.allowDataLossOnRecovery)
                helper.setWriteAheadLoggingEnabled(cfg.writeAheadLoggingEnabled)
                return helper
            }
            // Returns a fresh all-null array of the payload array's length; the payload's elements
            // are not copied.
            3 -> return arrayOfNulls<Any>((payload as Array<Any>).size)
            4 -> return Settings.Secure.getString((payload as AnalyticsService).context.contentResolver, Settings.Secure.ANDROID_ID)
            else -> return resolved
        }
    }

    val resolved: List<X509Certificate>
        get() {
            @Suppress("UNCHECKED_CAST")
            return when (kind) {
                5 -> payload as List<X509Certificate>
                // Kind 6 calls the payload as a function, and an SSLPeerUnverifiedException turns
                // into an empty list instead of propagating.
                6 -> try {
                    (payload as () -> Any?).invoke() as List<X509Certificate>
                } catch (e: SSLPeerUnverifiedException) {
                    emptyList()
                }
                else -> {
                    return (payload as CertHolder).certSource!!.certificates().map { it as X509Certificate }
                }
            }
        }
}
