/*
 * Ends a session: it records time spent on any open page visit, stamps the session end and total
 * duration, saves both, then flushes.
 */
package app.analytics.sync

import java.util.Date
import androidx.room.withTransaction
import storage.PageVisitWriter
import storage.SaveSessionDataAction
import model.AnalyticsSession

internal suspend fun AnalyticsService.updateSession(sessionData: AnalyticsSession) {
    // The local copy lets the null check smart-cast.
    val lastPageVisit = currentVisit
    if(lastPageVisit != null) {
        // A visit stamped at 10,000 ms and ended at 13,500 ms gets 3,500 ms.
        lastPageVisit.timeSpent = System.currentTimeMillis() - lastPageVisit.visitTimestamp.time
        database.db.withTransaction(PageVisitWriter(database, lastPageVisit, 0))
    }

    val sessionEnd = Date()
    sessionData.sessionEnd = sessionEnd
    sessionData.totalDuration = sessionEnd.time - sessionData.sessionStart.time

    database.db.withTransaction(SaveSessionDataAction(database, sessionData, 1))

    // Runs only after both transactions finish.
    flush()
}
