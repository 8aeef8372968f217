package app.util

import android.util.Log

object ErrorLog {
    /** Logs the error under tag, its message after the prefix. */
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
