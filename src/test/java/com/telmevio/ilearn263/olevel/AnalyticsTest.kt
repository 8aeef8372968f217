/*
 * Robolectric tests of analytics tracking and of the network work done at startup. A trial start
 * opens a session and records an app open. Page starts in the web view record visits and close the
 * previous visit with its time spent. Destroying the activity or sending the app to the background
 * ends the session and sends one batch. SyncUnsyncedData keeps rows after a server error and sends
 * nothing when everything is already synced. The last two tests check that OnlineStartupTask runs
 * only when the network is up at launch.
 */
package com.telmevio.ilearn263.olevel

import android.os.Looper
import app.accounts.AccountEntity
import app.analytics.sync.SyncUnsyncedData
import app.sync.SyncService
import com.telmevio.ilearn263.olevel.data.AppDatabase
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import start.AppHost
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Launches with a stored account and taps Continue Free to start the trial, then waits for the
     * session to exist. The controller is returned as well, so tests can drive the lifecycle.
     */
    private fun startTrial(): Pair<org.robolectric.android.controller.ActivityController<MainActivity>, MainActivity> {
        val controller = TestApp.launch(TestApp.withAccount)
        val activity = controller.get()
        AppHost.tap(activity, "Continue Free")
        assertTrue(AppHost.waitFor { activity.analyticsService.currentSession != null })
        return controller to activity
    }

    @Test
    fun trialStartOpensSessionAndRecordsAppOpen() {
        val (_, activity) = startTrial()
        val dao = activity.analyticsService.database
        // single() fails the test unless exactly one unsynced session exists.
        val session = TestApp.io { dao.getUnsyncedSessions() }.single()
        assertTrue(session.isTrial)
        // AnalyticsSession is a data class, so equality compares every field, the id included.
        assertEquals(session, activity.analyticsService.currentSession)
        assertEquals("1.0", TestApp.io { dao.getUnsyncedAppOpens() }.single().appVersion)
    }

    @Test
    fun pageStartsRecordVisitsAndCloseThePreviousOne() {
        val (_, activity) = startTrial()
        val service = activity.analyticsService
        // The web view's client is called directly, so no page is actually loaded.
        val client = shadowOf(activity.webView).webViewClient
        client.onPageStarted(activity.webView, "https://studyapp.example/one.html", null)
        assertTrue(AppHost.waitFor { service.currentVisit?.pageUrl == "https://studyapp.example/one.html" })
        // The 30 ms sleep makes the first visit last at least that long, which the timeSpent check
        // below depends on.
        Thread.sleep(30)
        client.onPageStarted(activity.webView, "https://studyapp.example/two.html", null)
        assertTrue(AppHost.waitFor { service.currentVisit?.pageUrl == "https://studyapp.example/two.html" })
        // Sorted by id here because the query itself sets no order.
        val visits = TestApp.io { service.database.getUnsyncedPageVisits() }.sortedBy { it.id }
        // The first visit was closed when the second page started, so its timeSpent is at least
        // the 30 ms slept; the second visit is still open and has none.
        assertTrue(visits[0].timeSpent!! >= 30)
        assertNull(visits[1].timeSpent)
        assertEquals(service.currentSession!!.id, visits[1].sessionId)
    }

    @Test
    fun destroyEndsSessionAndSyncsEverything() {
        val (controller, activity) = startTrial()
        val service = activity.analyticsService
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, "https://studyapp.example/one.html", null)
        assertTrue(AppHost.waitFor { service.currentVisit != null })
        // The session is cleared at once, while the sending happens in the background and is
        // polled below.
        controller.pause().stop().destroy()
        assertNull(service.currentSession)
        assertTrue(AppHost.waitFor { StandInServer.analyticsBatches.isNotEmpty() })
        val batch = StandInServer.analyticsBatches.single()
        // The sent session has an end time and a non-negative total duration, so it was closed
        // before it was sent.
        val sent = batch.getJSONArray("sessions").getJSONObject(0)
        assertTrue(sent.has("sessionEnd") && sent.getLong("totalDuration") >= 0)
        assertTrue(batch.getJSONArray("pageVisits").getJSONObject(0).has("timeSpent"))
        assertEquals("1.0", batch.getJSONArray("appOpens").getJSONObject(0).getString("appVersion"))
        // After the send, sessions and app opens no longer show up as unsynced.
        assertTrue(AppHost.waitFor { TestApp.io { service.database.getUnsyncedSessions() + service.database.getUnsyncedAppOpens() }.isEmpty() })
    }

    @Test
    fun appGoingToBackgroundEndsSession() {
        val (controller, activity) = startTrial()
        // Only pause and stop, with no destroy, so ending the session has to come from the process
        // lifecycle observer.
        controller.pause().stop()
        // ProcessLifecycleOwner waits about 700 ms after the last activity stops before sending
        // its stop event, so the main looper is advanced a full second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(activity.analyticsService.currentSession)
        assertTrue(AppHost.waitFor { StandInServer.analyticsBatches.size == 1 })
    }

    @Test
    fun syncSendsNothingWhenAllSyncedAndKeepsRowsOnServerError() {
        val (_, activity) = startTrial()
        val service = activity.analyticsService
        StandInServer.failStatus = 500
        // run suspends, so it is wrapped in runBlocking inside TestApp.io to keep it off the main
        // thread.
        TestApp.io { runBlocking { SyncUnsyncedData(service).run() } }
        assertEquals(1, TestApp.io { service.database.getUnsyncedSessions() }.size)
        // Setting 0 clears the failure, so the next run succeeds and sends one batch.
        StandInServer.failStatus = 0
        TestApp.io { runBlocking { SyncUnsyncedData(service).run() } }
        assertEquals(1, StandInServer.analyticsBatches.size)
        assertEquals(0, TestApp.io { service.database.getUnsyncedSessions() }.size)
        // A third run with nothing left unsynced keeps the batch count at one.
        TestApp.io { runBlocking { SyncUnsyncedData(service).run() } }
        assertEquals(1, StandInServer.analyticsBatches.size)
    }

    private fun queueAccount(activity: MainActivity) = TestApp.io {
        // Id 0 lets Room generate the key.
        AppDatabase.getInstance(activity).pendingAccountDao().insert(AccountEntity(0, "Ann", "0712345678", "Hill", "Mbabane", "Form 1", "0", "v", 1))
    }

    @Test
    fun onlineStartupTaskFetchesTokenAndWatchesPendingAccounts() {
        val activity = TestApp.launch().get()
        // The token fetch fails in this test environment; its failure log under
        // NotificationManager shows the startup task got as far as the fetch.
        assertTrue(AppHost.waitFor { ShadowLog.getLogsForTag("NotificationManager").any { it.msg == "Fetching FCM registration token failed" } })
        queueAccount(activity)
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // The pending_accounts watcher sees the queued account and starts SyncService.
        assertTrue(AppHost.waitFor { application.peekNextStartedService()?.component?.className == SyncService::class.java.name })
    }

    @Test
    fun noNetworkAtStartRunsNoStartupTask() {
        // The network is turned off from inside the launch block.
        val activity = TestApp.launch { AppHost.setOnline(false) }.get()
        queueAccount(activity)
        AppHost.settle(500)
        // With no startup task, nothing watches the queue, so no service is started and no token
        // log appears.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
        assertTrue(ShadowLog.getLogsForTag("NotificationManager").isEmpty())
    }
}
