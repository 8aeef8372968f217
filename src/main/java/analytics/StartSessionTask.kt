/*
 * Starts an analytics session as a coroutine block: it first stamps the start time on the shared
 * service, then opens a trial or licensed session.
 */
package analytics

import app.analytics.sync.AnalyticsService
import app.analytics.sync.initializeSession
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/** Opens a trial (true) or licensed (false) analytics session. */
class StartSessionTask(private val service: AnalyticsService, private val isTrial: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.sessionStartTime = Date()
        service.initializeSession(isTrial)
    }
}
