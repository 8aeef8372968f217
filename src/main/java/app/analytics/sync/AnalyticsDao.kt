/*
 * Room queries over the sessions, app opens and page visits tables. Rows are written with synced
 * false, so each one stays in its synced = 0 list until its id is passed to the matching mark
 * method.
 */
package app.analytics.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update
import model.AnalyticsSession
import model.AppOpenRecord

/** The analytics tables; db is the database they live in, for transactions. */
@Dao
abstract class AnalyticsDao(val db: RoomDatabase) {
    /**
     * Pass id 0 so Room assigns a new key; the returned value is that key.
     */
    @Insert
    abstract fun insertSession(session: AnalyticsSession): Long

    /**
     * Matches the row by primary key; an id that is not in the table changes nothing.
     */
    @Update
    abstract fun updateSession(session: AnalyticsSession)

    @Insert
    abstract fun insertAppOpen(record: AppOpenRecord): Long

    @Insert
    abstract fun insertPageVisit(visit: PageVisitRecord): Long

    @Update
    abstract fun updatePageVisit(visit: PageVisitRecord)

    /**
     * The newest visit of a session, by highest id, or null when the session has none.
     */
    @Query("SELECT * FROM page_visits WHERE sessionId = :sessionId ORDER BY id DESC LIMIT 1")
    abstract fun findLatestPageVisit(sessionId: Long): PageVisitRecord?

    @Query("SELECT * FROM analytics_sessions WHERE synced = 0")
    abstract fun getUnsyncedSessions(): List<AnalyticsSession>

    @Query("SELECT * FROM page_visits WHERE synced = 0")
    abstract fun getUnsyncedPageVisits(): List<PageVisitRecord>

    @Query("SELECT * FROM app_opens WHERE synced = 0")
    abstract fun getUnsyncedAppOpens(): List<AppOpenRecord>

    @Query("UPDATE analytics_sessions SET synced = 1 WHERE id IN (:ids)")
    abstract fun markSessionsSynced(ids: List<Long>)

    @Query("UPDATE page_visits SET synced = 1 WHERE id IN (:ids)")
    abstract fun markPageVisitsSynced(ids: List<Long>)

    @Query("UPDATE app_opens SET synced = 1 WHERE id IN (:ids)")
    abstract fun markAppOpensSynced(ids: List<Long>)
}
