package analytics

import app.analytics.sync.AnalyticsService
import app.analytics.sync.updateSession
import kotlinx.coroutines.CoroutineScope
import model.AnalyticsSession

/** Closes the given session and sends what is stored. */
class EndSessionTask(private val service: AnalyticsService, private val session: AnalyticsSession) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.updateSession(session)
    }
}
