package app.analytics.sync

import java.util.Date
import persistence.Database
import persistence.transaction
import storage.PageVisitWriter
import storage.SaveSessionDataAction
import model.AnalyticsSession

internal suspend fun SessionStore.updateSession(sessionData: AnalyticsSession) {
    val lastPageVisit = lastPageVisit
    if(lastPageVisit != null) {
        // Milliseconds since the visit began; a visit started 4000 ms ago stores 4000.
        lastPageVisit.duration = System.currentTimeMillis() - lastPageVisit.time.time
        (database.db as Database).transaction(PageVisitWriter(database, lastPageVisit, 0))
    }

    // One Date feeds both sessionEnd and duration, so the two agree.
    val sessionEnd = Date()
    sessionData.sessionEnd = sessionEnd
    sessionData.duration = sessionEnd.time - sessionData.sessionStart.time

    (database.db as Database).transaction(SaveSessionDataAction(database, sessionData, 1))

    flush()
}
