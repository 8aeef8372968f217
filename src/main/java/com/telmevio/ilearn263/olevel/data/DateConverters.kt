/*
 * Room converters between Date and epoch milliseconds; null stays null in both directions.
 */
package com.telmevio.ilearn263.olevel.data

import androidx.room.TypeConverter
import java.util.Date

/** Stores dates as epoch milliseconds. */
class DateConverters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? = date?.time
}
