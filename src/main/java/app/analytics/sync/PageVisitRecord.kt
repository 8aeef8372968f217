package app.analytics.sync

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** One page shown in the web view; timeSpent is filled in when the next page starts. */
@Entity(tableName = "page_visits")
data class PageVisitRecord(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val sessionId: Long,
    val deviceId: String,
    val pageUrl: String,
    val visitTimestamp: Date,
    var timeSpent: Long?,
    val synced: Boolean
)
