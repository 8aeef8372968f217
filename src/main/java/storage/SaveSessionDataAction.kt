package storage

import app.analytics.sync.AnalyticsDao
import model.AnalyticsSession

/** Kind 0 inserts the session and returns its new id; any other kind updates it. */
class SaveSessionDataAction(
    private val dao: AnalyticsDao,
    private val session: AnalyticsSession,
    private val kind: Int
) : suspend () -> Long {
    override suspend fun invoke(): Long =
        if (kind == 0) {
            dao.insertSession(session)
        } else {
            dao.updateSession(session)
            session.id
        }
}
