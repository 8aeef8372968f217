package app.accounts

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An account created while offline, waiting for SyncService to send it. */
@Entity(tableName = "pending_accounts")
data class AccountEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val name: String,
    val phone: String,
    val schoolName: String,
    val city: String,
    val level: String,
    val reference: String,
    val version: String,
    val createdAt: Long
)
