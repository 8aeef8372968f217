package storage

import app.analytics.sync.AnalyticsDao
import app.analytics.sync.PageVisitRecord

/** Writes a closed page visit back with its time spent. */
class PageVisitWriter(
    private val dao: AnalyticsDao,
    private val visit: PageVisitRecord,
    private val kind: Int
) : suspend () -> Unit {
    override suspend fun invoke() {
        dao.updatePageVisit(visit)
    }
}
