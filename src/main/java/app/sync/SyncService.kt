package app.sync

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.activation.AccountCreator
import com.telmevio.ilearn263.olevel.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sends every account queued in pending_accounts to the account server, removes each one the
 * server accepts, and stops itself. Accounts that fail stay queued for the next start.
 */
class SyncService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CoroutineScope(Dispatchers.IO).launch {
            val dao = AppDatabase.getInstance(this@SyncService).pendingAccountDao()
            for (account in dao.getAll()) {
                val sent = AccountCreator(
                    this@SyncService,
                    account.name,
                    account.phone,
                    account.schoolName,
                    account.city,
                    account.level,
                    account.reference
                ).create()
                if (sent) {
                    dao.delete(account)
                }
            }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }
}
