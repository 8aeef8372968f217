/*
 * Ends the visit held in service.currentVisit by storing how long it lasted, inserts an unsynced
 * visit for pageUrl in the current session, then reads that row back and makes it the current
 * visit.
 */
package app.analytics.sync

import java.util.Date
import kotlinx.coroutines.CoroutineScope
import model.AnalyticsSession

class PageVisitTracker(
    private val service: AnalyticsService,
    private val session: AnalyticsSession,
    private val pageUrl: String
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets an instance be passed wherever a suspend (CoroutineScope) -> Unit block is expected;
     * the scope itself is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        run()
    }

    suspend fun run() {
        // End current visit if exists
        service.currentVisit?.let { current ->
            current.timeSpent = System.currentTimeMillis() - current.visitTimestamp.time
            service.database.updatePageVisit(current)
        }

        // Start new visit
        val newVisit = PageVisitRecord(
            id = 0L,
            sessionId = session.id,
            deviceId = service.deviceId.value,
            pageUrl = pageUrl.trim(),
            visitTimestamp = Date(),
            timeSpent = null,
            synced = false
        ).apply { service.database.insertPageVisit(this) }

        // Fetch the inserted visit to get its generated ID
        val insertedVisit = service.database.findLatestPageVisit(session.id)
        // When the lookup finds no row, currentVisit still points at the visit that was ended
        // above.
        if (insertedVisit != null) {
            service.currentVisit = insertedVisit
        }
    }
}
