package app.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.util.HelperOptions

/** Opens the database file (in memory for a null name) and hands creation and upgrades to callback. */
class DatabaseHelper(
    context: Context,
    name: String?,
    options: HelperOptions,
    private val callback: Callback,
    val allowDataLossOnRecovery: Boolean
) : SQLiteOpenHelper(context, name, options.cursorFactory, options.version) {
    interface Callback {
        fun onCreate(db: SQLiteDatabase)

        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }

    override fun onCreate(db: SQLiteDatabase) = callback.onCreate(db)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = callback.onUpgrade(db, oldVersion, newVersion)
}
