/*
 * Suspend function object that inserts one app-open row and returns the id Room generated for it.
 */
package storage

import app.analytics.sync.AnalyticsDao
import model.AppOpenRecord

/** Stores an app-open event. */
class SaveEventAction(
    private val dao: AnalyticsDao,
    private val kind: Int,
    private val record: AppOpenRecord
) : suspend () -> Long {
    override suspend fun invoke(): Long = dao.insertAppOpen(record)
}
