package app.analytics.sync

import analytics.EndSessionTask
import android.content.Context
import androidx.lifecycle.ValueSupplier
import com.telmevio.ilearn263.olevel.data.AppDatabase
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.AnalyticsSession
import okhttp3.OkHttpClient

/**
 * Keeps the current analytics session and page visit, and sends what is stored to the analytics
 * API.
 */
class AnalyticsService private constructor(val context: Context) {
    val deviceId: Lazy<String> = lazy { ValueSupplier(4, this).invoke() as String }
    val database: AnalyticsDao = AppDatabase.getInstance(context).analyticsDao()
    val client = OkHttpClient()
    val apiUrl = "https://eduapp.example/api/analytics.php"

    var currentSession: AnalyticsSession? = null
    var currentVisit: PageVisitRecord? = null
    var sessionStartTime: Date? = null

    suspend fun flush() {
        SyncUnsyncedData(this).run()
    }

    /** Ends the current session when the app goes to the background; the next start opens a new one. */
    fun onAppStopped() {
        val session = currentSession ?: return
        CoroutineScope(Dispatchers.IO).launch(block = EndSessionTask(this, session))
        currentSession = null
        sessionStartTime = null
    }

    companion object {
        @Volatile
        private var instance: AnalyticsService? = null

        @JvmStatic
        fun getInstance(context: Context): AnalyticsService =
            instance ?: synchronized(this) {
                instance ?: AnalyticsService(context.applicationContext).also { instance = it }
            }
    }
}
