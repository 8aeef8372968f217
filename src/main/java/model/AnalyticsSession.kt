package model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** One stretch of use, from the trial or activation start until the app stops. */
@Entity(tableName = "analytics_sessions")
data class AnalyticsSession(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val deviceId: String,
    val sessionStart: Date,
    var sessionEnd: Date?,
    var totalDuration: Long?,
    val isTrial: Boolean,
    val synced: Boolean
)
