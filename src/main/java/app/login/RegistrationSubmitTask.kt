package app.login

import android.app.AlertDialog
import app.activation.AccountErrorToaster
import com.telmevio.ilearn263.olevel.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the new account; a failure that escapes the save closes the progress dialog and is shown
 * in a toast.
 */
class RegistrationSubmitTask(
    private val activity: MainActivity,
    private val name: String,
    private val phone: String,
    private val school: String,
    private val city: String,
    private val level: String,
    private val reference: String,
    private val dialog: AlertDialog
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            accountSaveCoroutine(activity, name, phone, school, city, level, reference, dialog)
        } catch (e: Exception) {
            activity.progressDialog?.dismiss()
            withContext(Dispatchers.Main, AccountErrorToaster(activity, e, null) as suspend CoroutineScope.() -> Any)
        }
    }
}
