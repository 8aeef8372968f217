package app.util

import android.database.sqlite.SQLiteDatabase

/** The schema version and cursor factory a DatabaseHelper opens with. */
class HelperOptions(val version: Int, val cursorFactory: SQLiteDatabase.CursorFactory?)
