/*
 * Handles the confirm button of a dialog that takes a license key in mode 0 and a phone number in
 * any other mode. Empty input gets a short toast and leaves the dialog open. A key is activated
 * through activationCoroutine only when an internet-capable network is active, and the dialog
 * closes either way. A valid phone number shows the progress dialog and is handed, with the
 * dialog, to CheckAccountJob in the activity's lifecycle scope.
 */
package app.login

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.telmevio.ilearn263.olevel.MainActivity
import kotlinx.coroutines.launch

class LicenseDialogClickListener(
    private val input: EditText,
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // Input is trimmed, so a key made only of spaces counts as empty.
                val key = input.text.toString().trim()
                if (key.isEmpty()) {
                    Toast.makeText(activity, "Please enter a license key", Toast.LENGTH_SHORT).show()
                } else {
                    val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetwork
                    val networkCapabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
                    val isNetworkAvailable = activeNetwork != null && networkCapabilities != null &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    if (!isNetworkAvailable) {
                        activity.showActivationResult("You need to connect to the internet to activate your copy of iLearn263.", false)
                    } else {
                        // Shown here and dismissed by activationCoroutine after validation.
                        activity.progressDialog?.show()
                        activity.lifecycleScope.launch {
                            activationCoroutine(activity, key)
                        }
                    }
                    // Runs after both the offline message and the launch, so the dialog closes
                    // whatever the network state.
                    dialog.dismiss()
                }
            }
            else -> {
                val phone = input.text.toString().trim()
                if (phone.isEmpty()) {
                    Toast.makeText(activity, "Please enter your phone number", Toast.LENGTH_SHORT).show()
                } else if (!java.util.regex.Pattern.compile("^07\\d{8}$").matcher(phone).matches()) {
                    Toast.makeText(
                        activity,
                        "Phone number must start with 07 and be 10 digits long",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    activity.progressDialog?.show()
                    activity.lifecycleScope.launch {
                        // The dialog is not dismissed here. CheckAccountJob receives it instead.
                        CheckAccountJob(activity, phone, dialog)()
                    }
                }
            }
        }
    }
}
