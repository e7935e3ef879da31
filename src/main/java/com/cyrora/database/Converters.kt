package com.cyrora.database

import androidx.room.TypeConverter
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

/**
 * Dates and times are stored as ISO text, so comparing the text orders them in time.
 */
class Converters {
    @TypeConverter
    fun fromDate(date: LocalDate?): String? = date?.toString()

    /**
     * Null stays null both ways; text not in ISO form makes parse throw.
     */
    @TypeConverter
    fun toDate(text: String?): LocalDate? = text?.let { LocalDate.parse(it) }

    @TypeConverter
    fun fromTime(time: LocalTime?): String? = time?.toString()

    @TypeConverter
    fun toTime(text: String?): LocalTime? = text?.let { LocalTime.parse(it) }
}
