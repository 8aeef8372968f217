package app.login

import app.util.ErrorLog
import com.telmevio.ilearn263.olevel.MainActivity
import com.telmevio.ilearn263.olevel.data.AppDatabase
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery

/**
 * Observes the pending_accounts table through a Room flow. Every change to that table re-runs the
 * newest-first query and passes the result to PendingAccountsCollector. The collect call suspends
 * until the flow is cancelled or fails, and failures are logged.
 */
suspend fun pendingAccountsCoroutine(activity: MainActivity) {
    try {
        val db = AppDatabase.getInstance(activity)
        val dao = db.pendingAccountDao()
        val query = RoomSQLiteQuery.acquire(
            "SELECT * FROM pending_accounts ORDER BY createdAt DESC",
            0
        )
        val flow = CoroutinesRoom.createFlow(
            db, false, arrayOf("pending_accounts")) {
            dao.query(query)
        }
        flow.collect(PendingAccountsCollector(activity))
    } catch (e: Exception) {
        ErrorLog.logError("Error checking pending accounts: ", e.message, "MainActivity")
    }
}
