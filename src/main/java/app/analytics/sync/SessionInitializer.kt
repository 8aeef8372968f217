/*
 * Starts a new analytics session: it saves a session row, keeps the saved copy with its new id as
 * the current session, then saves an app-open record with the installed version name.
 */
package app.analytics.sync

import java.util.Date
import androidx.room.withTransaction
import storage.SaveEventAction
import storage.SaveSessionDataAction
import model.AnalyticsSession
import model.AppOpenRecord

internal suspend fun AnalyticsService.initializeSession(forceNew: Boolean) {
    val sessionData = AnalyticsSession(
        0L,
        deviceId.value,
        Date(),
        null,
        null,
        forceNew,
        false
    )

    // The value returned from this transaction is used as the session's id.
    val sessionId = database.db.withTransaction(SaveSessionDataAction(database, sessionData, 0))

    // The copy carries the saved id; sessionData itself keeps its 0 id.
    currentSession = sessionData.copy(id = sessionId)

    val appOpen = AppOpenRecord(
        0L,
        deviceId.value,
        Date(),
        context.packageManager.getPackageInfo(context.packageName, 0).versionName,
        false,
    )

    database.db.withTransaction(SaveEventAction(database, 0, appOpen))
}
