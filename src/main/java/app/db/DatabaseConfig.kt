package app.db

import android.content.Context

/** Where and how ValueSupplier kind 2 opens a database. */
data class DatabaseConfig(
    val context: Context,
    val name: String?,
    val callback: DatabaseHelper.Callback,
    val useNoBackupDirectory: Boolean,
    val allowDataLossOnRecovery: Boolean,
    val writeAheadLoggingEnabled: Boolean
)
