/*
 * Creates a user account, online through AccountCreator on the IO dispatcher when an
 * internet-capable network is active, otherwise by queueing the details in the local
 * pending-accounts table, starting SyncService and saving them in ActivationPrefs. Both paths
 * reduce to one success flag. Afterwards the shared progress dialog is closed, and only on success
 * is the form dialog closed and the welcome dialog shown.
 */
package app.login

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import app.accounts.AccountEntity
import app.activation.ActivationPrefs
import app.activation.AccountCreator
import app.sync.SyncService
import app.util.ErrorLog
import com.telmevio.ilearn263.olevel.MainActivity
import com.telmevio.ilearn263.olevel.data.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.room.CoroutinesRoom
import java.util.concurrent.Callable

suspend fun accountSaveCoroutine(
    activity: MainActivity,
    name: String,
    phone: String,
    schoolName: String,
    city: String,
    level: String,
    reference: String,
    dialog: AlertDialog
) {
    val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetwork
    val networkCapabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
    // The network counts as available only when there is an active network whose capabilities
    // include INTERNET; a missing network or missing capabilities both give false.
    val isNetworkAvailable = activeNetwork != null && networkCapabilities != null &&
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

    val success = if (isNetworkAvailable) {
        withContext(Dispatchers.IO) {
            AccountCreator(
                activity,
                name,
                phone,
                schoolName,
                city,
                level,
                reference
            ).create()
        }
    } else {
        val database = AppDatabase.getInstance(activity)
        val accountEntity = AccountEntity(
            0L,
            name,
            phone,
            schoolName,
            city,
            level,
            reference,
            "iLearn263 OLevel",
            System.currentTimeMillis()
        )
        try {
            val accountDao = database.pendingAccountDao()
            // The insert runs first, in a Room transaction, so the row is stored before
            // SyncService is started and the details are saved.
            CoroutinesRoom.execute(database, true, Callable {
                accountDao.insert(accountEntity)
            })
            activity.startService(Intent(activity, SyncService::class.java))
            ActivationPrefs.saveAccountDetails(
                activity,
                name,
                phone,
                schoolName,
                city,
                level,
                reference
            )
            true
        } catch (e: Exception) {
            ErrorLog.logError("Error saving account locally: ", e.message, "MainActivity")
            false
        }
    }

    // Closed on both outcomes; on failure the form dialog stays open.
    activity.progressDialog?.dismiss()

    if (success) {
        dialog.dismiss()
        // The toast follows the path the save took, whatever the network does meanwhile.
        if (!isNetworkAvailable) {
            Toast.makeText(
                activity,
                "Account created offline. It will be synced when internet is available.",
                Toast.LENGTH_LONG
            ).show()
        }
        activity.showWelcomeDialog()
    }
}
