/*
 * Room row for one app open; synced stays false until the row's id is marked synced.
 */
package model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "app_opens")
data class AppOpenRecord(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val deviceId: String,
    val openTimestamp: Date,
    val appVersion: String?,
    val synced: Boolean
)
