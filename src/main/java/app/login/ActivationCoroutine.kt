/*
 * Checks a license key against this device's ANDROID_ID by running LicenseValidator on the IO
 * dispatcher, then closes the progress dialog and reports the boolean result with no custom
 * message.
 */
package app.login

import app.activation.LicenseValidator
import com.telmevio.ilearn263.olevel.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

suspend fun activationCoroutine(activity: MainActivity, key: String) {
    val deviceId = android.provider.Settings.Secure.getString(
        activity.contentResolver,
        android.provider.Settings.Secure.ANDROID_ID
    )
    val isValid = kotlinx.coroutines.withContext(Dispatchers.IO, LicenseValidator(key, deviceId, activity, null) as suspend CoroutineScope.() -> Boolean)
    activity.progressDialog?.dismiss()
    activity.showActivationResult(null, isValid)
}
