package ui

import app.analytics.sync.SyncUnsyncedData
import app.login.pendingAccountsCoroutine
import app.messaging.TaskCompletionHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.telmevio.ilearn263.olevel.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The network work done at start when a connection is up: the FCM token fetch, the analytics
 * sync, then watching pending_accounts for as long as the activity lives.
 */
class OnlineStartupTask(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(TaskCompletionHandler(activity.notificationManager, 0) as OnCompleteListener<String>)
        withContext(Dispatchers.IO) {
            SyncUnsyncedData(activity.analyticsService).run()
        }
        pendingAccountsCoroutine(activity)
    }
}
