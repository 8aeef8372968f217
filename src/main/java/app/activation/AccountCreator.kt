/*
 * Registers a new account by posting the constructor's fields, plus a fixed version tag, as a JSON
 * object to a fixed endpoint, and reports success as a Boolean. The network call runs on the IO
 * dispatcher, and any toast is shown on the main dispatcher. Only after the server answers with
 * HTTP success and a true "success" flag are the details handed to ActivationPrefs.
 */
package app.activation

import android.content.Context
import android.util.Log
import android.widget.Toast
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Handles creation of new accounts in the server's database.
 */
class AccountCreator(
    private val context: Context,
    private val name: String,
    private val phone: String,
    private val schoolName: String,
    private val city: String,
    private val level: String,
    private val reference: String
) {
    /**
     * Returns true only on the full success path; a non-success HTTP status, a null body or a
     * false flag each return false.
     */
    suspend fun create(): Boolean = withContext(Dispatchers.IO) {
        try {
            val apiClient = OkHttpClient()
            val jsonData = JSONObject().apply {
                put("name", name)
                put("phone", phone)
                put("school_name", schoolName)
                put("city", city)
                put("level", level)
                put("reference", reference)
                put("version", "EduApp OLevel")
            }

            Log.d("LicenseManager", "Sending account creation request to: $CREATE_ACCOUNT_URL")
            Log.d("LicenseManager", "Request data: $jsonData")

            val requestBody = jsonData.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val request = Request.Builder()
                .url(CREATE_ACCOUNT_URL)
                .post(requestBody)
                .build()

            // use closes the response on every early return from inside the block.
            apiClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("LicenseManager", "Server error: ${response.code} - ${response.message}")
                    return@withContext false
                }

                // The body stream can be read only once, so it is kept in this string for both
                // logging and parsing.
                val responseBody = response.body?.string()
                Log.d("LicenseManager", "Server response: $responseBody")

                if (responseBody == null) {
                    Log.e("LicenseManager", "Empty response body")
                    return@withContext false
                }

                val jsonResponse = JSONObject(responseBody)
                // getBoolean throws if "success" is missing or is not a boolean, which lands in
                // the catch below and yields false.
                if (!jsonResponse.getBoolean("success")) {
                    val error = jsonResponse.optString("error", "Unknown error")
                    Log.e("LicenseManager", "Account creation failed: $error")
                    withContext(Dispatchers.Main, ErrorToaster(context, error, null) as suspend CoroutineScope.() -> Any)
                    return@withContext false
                }

                // Save account details locally
                ActivationPrefs.saveAccountDetails(context, name, phone, schoolName, city, level, reference)
                true
            }
        } catch (e: Exception) {
            Log.e("LicenseManager", "Error creating account", e)
            // Toasts must be created on the main thread, hence the switch away from IO.
            withContext(Dispatchers.Main) {
                when (e) {
                    is SocketTimeoutException -> Toast.makeText(context, "Connection timed out. Please try again.", Toast.LENGTH_LONG).show()
                    else -> Toast.makeText(context, "Error creating account: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            // Every exception reaches this line and returns false after the toast, so the
            // exception never reaches the caller.
            false
        }
    }

    companion object {
        private const val CREATE_ACCOUNT_URL = "https://eduapp.example/purchase_license/create_account.php"
    }
}
