/*
 * Room access to the queue of accounts created offline: rows are inserted when created, read back
 * oldest first, and deleted one at a time once sent.
 */
package app.accounts

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
abstract class PendingAccountDao {
    /**
     * Returns the id Room generated for the new row.
     */
    @Insert
    abstract fun insert(account: AccountEntity): Long

    @RawQuery(observedEntities = [AccountEntity::class])
    abstract fun query(query: SupportSQLiteQuery): List<AccountEntity>

    @Query("SELECT * FROM pending_accounts ORDER BY createdAt")
    abstract fun getAll(): List<AccountEntity>

    @Delete
    abstract fun delete(account: AccountEntity)
}
