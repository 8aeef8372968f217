/*
 * Checks with a remote server whether an account exists for a phone number and, when it does,
 * stores the returned details and closes the login dialog. The suspend invoke operator first
 * confirms that the active network reports internet capability. It then posts a small JSON body on
 * the IO dispatcher, dismisses the activity's progress dialog, and maps each outcome to an alert
 * shown through the activity: HTTP errors, an empty or malformed reply, a missing account or a
 * server-side error. Only the success path saves details through ActivationPrefs and then switches
 * to the main dispatcher to run DismissDialogCoroutine.
 */
package app.login

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import app.activation.ActivationPrefs
import com.telmevio.ilearn263.olevel.MainActivity
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the activity that supplies the connectivity service, progress dialog and alerts, the phone
 * number sent to the server, and the dialog handed to the dismissal step on success; an instance
 * is run by calling it like a function from a coroutine.
 */
class CheckAccountJob(
    private val activity: MainActivity,
    private val phone: String,
    private val dialog: AlertDialog
) {
    /**
     * Returns nothing; each outcome is reported through an alert or, on success, through saved
     * preferences and the dismissal coroutine, and each exit path dismisses the progress dialog
     * before any alert appears.
     */
    suspend operator fun invoke() {
        try {
            // Check network connectivity first
            val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            // activeNetwork is null when no default network exists, so capabilities stays null and
            // the check below treats that the same as a network lacking internet.
            val capabilities = if (network != null) connectivityManager.getNetworkCapabilities(network) else null
            
            // Only the declared internet capability is checked here, not whether the server
            // answers; real reachability failures surface later as UnknownHostException or
            // SocketTimeoutException.
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                activity.getProgressDialog()?.dismiss()
                activity.showAlert(
                    "No Internet Connection",
                    "Please check your internet connection and try again."
                )
                return
            }

            val requestData = org.json.JSONObject().apply {
                put("phone", phone)
                put("action", "check_account")
            }

            Log.d("LoginDebug", "Sending request with data: $requestData")

            // A new client is built for every invocation, and connect, read and write may each
            // take up to 30 seconds before the timeout catch below fires.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            val requestBody = requestData.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("https://accounts.example/purchase_license/create_account.php")
                .post(requestBody)
                .build()

            // Execute the request on the IO dispatcher and handle the response;
            // network failures here get their own error dialogs
            try {
                Log.d("LoginDebug", "Executing network request...")
                // The request is handed to RequestCoroutine on the IO dispatcher; the cast gives
                // withContext the block type it expects, and the Response it yields drives
                // everything below.
                val response = withContext(Dispatchers.IO, RequestCoroutine(client, request, null) as suspend CoroutineScope.() -> Response)

                // Dismissed as soon as a response arrives, so every branch below shows its alert
                // without the progress dialog still on screen.
                activity.getProgressDialog()?.dismiss()

                Log.d("LoginDebug", "Response code: ${response.code}")

                // isSuccessful covers codes 200 to 299; anything else is mapped below, e.g. 503
                // falls to the generic branch and shows "Error code: 503. Please try again later."
                if (!response.isSuccessful) {
                    // The body is read here only for logging; an OkHttp body can be consumed once,
                    // which does no harm because this branch returns.
                    val errorBody = response.body?.string()
                    Log.e("LoginDebug", "Error response body: $errorBody")
                    when (response.code) {
                        404 -> {
                            activity.showAlert(
                                "Server Error",
                                "The server could not be found. Please try again later."
                            )
                        }
                        500 -> {
                            activity.showAlert(
                                "Server Error",
                                "The server encountered an error. Please try again later."
                            )
                        }
                        else -> {
                            activity.showAlert(
                                "Connection Error",
                                "Error code: ${response.code}. Please try again later."
                            )
                        }
                    }
                    return
                }

                val responseBody = response.body?.string()
                Log.d("LoginDebug", "Response body: $responseBody")

                // Only null is caught here; an empty string still reaches JSONObject, which throws
                // and lands in the JSONException catch below as a response error.
                if (responseBody == null) {
                    Log.e("LoginDebug", "Empty response body")
                    activity.showAlert(
                        "Server Error",
                        "The server returned an empty response. Please try again."
                    )
                    return
                }

                try {
                    val jsonResponse = org.json.JSONObject(responseBody)
                    Log.d("LoginDebug", "Parsed JSON response: $jsonResponse")

                    // has() only checks presence; if "success" holds something that is not a
                    // boolean, getBoolean throws and the outer JSONException catch reports a
                    // response error.
                    if (!jsonResponse.has("success")) {
                        Log.e("LoginDebug", "Response missing 'success' field")
                        activity.showAlert(
                            "Invalid Response",
                            "The server returned an invalid response. Please try again."
                        )
                        return
                    }

                    if (jsonResponse.getBoolean("success")) {
                        // This read sits outside the inner try, so a missing or non-boolean
                        // "exists" is reported as "Response Error" rather than "Data Error".
                        val exists = jsonResponse.getBoolean("exists")
                        if (exists) {
                            try {
                                // Get all account details from the response
                                val name = jsonResponse.getString("name")
                                // All five fields are required; getString throws on the first
                                // missing one, so nothing is saved unless every field is present.
                                val school = jsonResponse.getString("school_name")
                                val city = jsonResponse.getString("city")
                                val level = jsonResponse.getString("level")
                                val reference = jsonResponse.getString("reference")

                                Log.d("LoginDebug", "Account found - Name: $name, School: $school")

                                // The phone stored is the one the job was created with, not a
                                // value taken from the response.
                                ActivationPrefs.saveAccountDetails(
                                    activity,
                                    name,
                                    phone,
                                    school,
                                    city,
                                    level,
                                    reference
                                )

                                // Runs DismissDialogCoroutine on the main dispatcher with the
                                // login dialog and activity, and only after the account details
                                // have been saved.
                                withContext(Dispatchers.Main, DismissDialogCoroutine(dialog, activity, null) as suspend CoroutineScope.() -> Any)
                            } catch (e: org.json.JSONException) {
                                Log.e("LoginDebug", "Error parsing account details: ${e.message}", e)
                                activity.showAlert(
                                    "Data Error",
                                    "Could not read account details. Please try again."
                                )
                            }
                        } else {
                            Log.d("LoginDebug", "No account found for phone: $phone")
                            activity.showAlert(
                                "Account Not Found",
                                "No account found with this phone number. Please create a new account."
                            )
                        }
                    } else {
                        // optString falls back to the given default when "error" is absent, so the
                        // alert still has a message.
                        val error = jsonResponse.optString("error", "Unknown error occurred")
                        Log.e("LoginDebug", "Login failed: $error")
                        activity.showAlert("Login Failed", error)
                    }
                } catch (e: org.json.JSONException) {
                    Log.e("LoginDebug", "Error parsing response: ${e.message}", e)
                    activity.showAlert(
                        "Response Error",
                        "Could not understand the server response. Please try again."
                    )
                }
            } catch (e: SocketTimeoutException) {
                // Reached when one of the 30-second timeouts set on the client expires.
                Log.e("LoginDebug", "Connection timeout: ${e.message}", e)
                activity.getProgressDialog()?.dismiss()
                activity.showAlert("Timeout Error", "The connection timed out. Please check your internet and try again.")
                return
            } catch (e: UnknownHostException) {
                // A failed name lookup for the server host ends up here, e.g. when the network
                // passed the capability check but cannot resolve names.
                Log.e("LoginDebug", "Unknown host: ${e.message}", e)
                activity.getProgressDialog()?.dismiss()
                activity.showAlert("Connection Error", "Could not reach the server. Please check your internet connection.")
                return
            } catch (e: Exception) {
                // Catches anything else thrown during the call or while reading the body;
                // dismissing again covers failures raised before the response arrived.
                Log.e("LoginDebug", "Unexpected error during network call: ${e.message}", e)
                activity.getProgressDialog()?.dismiss()
                activity.showAlert("Error", "An unexpected error occurred: ${e.message ?: "Unknown error"}")
                return
            }
        } catch (e: Exception) {
            // Reached only by failures outside the inner try, that is during the connectivity
            // check or while building the request.
            Log.e("LoginDebug", "Outer exception: ${e.message}", e)
            activity.getProgressDialog()?.dismiss()
            activity.showAlert("Error", "An unexpected error occurred: ${e.message ?: "Unknown error"}")
        }
    }
}

// The activity's companion holds these two; the job calls them on the activity it was given.
private fun MainActivity.getProgressDialog() = MainActivity.getProgressDialog(this)

/**
 * Every alert in invoke goes through this suspend forwarder, so each showAlert call is a
 * suspension point of the job.
 */
private suspend fun MainActivity.showAlert(title: String, message: String) = MainActivity.showAlert(this, title, message)
