package app.workers

import android.content.SharedPreferences
import android.util.Log
import app.messaging.NotificationManager2
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends the FCM token with the device id and licence key to the server. Only an accepted token is
 * stored as fcm_token_sent, so a failed send is tried again with the next token fetch.
 */
class TokenRegistrationTask(
    private val token: String,
    private val deviceId: String?,
    private val licenseKey: String?,
    private val manager: NotificationManager2,
    private val fcmPrefs: SharedPreferences
) : Runnable {
    override fun run() {
        try {
            val body = JSONObject().apply {
                put("token", token)
                put("deviceId", deviceId)
                put("licenseKey", licenseKey)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder().url(REGISTER_TOKEN_URL).post(body).build()
            OkHttpClient().newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    fcmPrefs.edit().putString("fcm_token_sent", token).apply()
                    Log.d(manager.tag, "FCM token sent to server")
                } else {
                    Log.e(manager.tag, "Token registration failed: ${response.code}")
                }
            }
        } catch (e: Exception) {
            Log.e(manager.tag, "Error sending FCM token", e)
        }
    }

    companion object {
        private const val REGISTER_TOKEN_URL = "https://eduapp.example/api/register_token.php"
    }
}
