/*
 * Collects every unsynced session, page visit and app open from the local database, puts them into
 * one JSON object with sessions, pageVisits and appOpens arrays, and POSTs it to service.apiUrl
 * through service.client. Rows are marked synced, by the ids loaded at the start, only after a
 * successful response. Failed responses and exceptions are logged, and the rows stay unsynced for
 * a later run.
 */
package app.analytics.sync

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class SyncUnsyncedData(private val service: AnalyticsService) {
    suspend fun run() {
        try {
            // Get unsynced data
            val sessions = service.database.getUnsyncedSessions()
            val pageVisits = service.database.getUnsyncedPageVisits()
            val openApps = service.database.getUnsyncedAppOpens()

            // Sends no request only when all three lists are empty; if even one list has rows, the
            // other two go out as empty arrays.
            if (sessions.isEmpty() && pageVisits.isEmpty() && openApps.isEmpty()) {
                Log.d("AnalyticsService", "No unsynced data to send")
                return
            }

            // Format data for JSON
            val sessionsArray = JSONArray().apply {
                sessions.forEach { session ->
                    put(JSONObject().apply {
                        put("deviceId", session.deviceId)
                        // Times are sent as epoch milliseconds; org.json drops a key put with a
                        // null value, so a session without an end has no sessionEnd field.
                        put("sessionStart", session.sessionStart.time)
                        put("sessionEnd", session.sessionEnd?.time)
                        put("totalDuration", session.totalDuration)
                        put("isTrial", session.isTrial)
                    })
                }
            }

            val pageVisitsArray = JSONArray().apply {
                pageVisits.forEach { visit ->
                    put(JSONObject().apply {
                        put("sessionId", visit.sessionId)
                        put("deviceId", visit.deviceId)
                        put("pageUrl", visit.pageUrl.trim())
                        put("visitTimestamp", visit.visitTimestamp.time)
                        // A visit that is still open has a null timeSpent, so this key is left out
                        // for it.
                        put("timeSpent", visit.timeSpent)
                    })
                }
            }

            val openAppsArray = JSONArray().apply {
                openApps.forEach { openApp ->
                    put(JSONObject().apply {
                        put("deviceId", openApp.deviceId)
                        put("openTimestamp", openApp.openTimestamp.time)
                        put("appVersion", openApp.appVersion)
                    })
                }
            }

            val jsonData = JSONObject().apply {
                put("sessions", sessionsArray)
                put("pageVisits", pageVisitsArray)
                put("appOpens", openAppsArray)
            }.toString()
            Log.d("AnalyticsService", "Sending JSON: $jsonData")
            // Prepare the request
            val request = Request.Builder().apply {
                url(service.apiUrl)
                // Because execute below blocks the calling thread until the response arrives, this
                // suspend function holds its thread for the whole request.
                method("POST", jsonData.toRequestBody("application/json".toMediaType()))
            }.build()

            // Synchronously send to API
            service.client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                Log.d("AnalyticsService", "Response: $body")

                // OkHttp counts only 2xx codes as successful; rows added after the lists were
                // loaded are not in these id lists and stay unsynced.
                if (response.isSuccessful) {
                    // Mark in local database as synced
                    service.database.markSessionsSynced(sessions.map { it.id })
                    service.database.markPageVisitsSynced(pageVisits.map { it.id })
                    service.database.markAppOpensSynced(openApps.map { it.id })
                } else {
                    // No rows are marked here, so the same data is sent again on the next run.
                    Log.e("AnalyticsService", "Sync failed: ${response.code}")
                }
            }

        } catch (e: Exception) {
            // Database, JSON and network exceptions all end here, so run does not pass them on to
            // its caller.
            Log.e("AnalyticsService", "Sync error", e)
            e.printStackTrace()
        }
    }
}
