package com.cyrora.database

import androidx.room.Dao
import androidx.room.Query
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

@Dao
interface EventDAO {
    /** Events starting on or after date, earliest start date first. */
    @Query("SELECT * FROM events WHERE start_date >= :date ORDER BY start_date ASC")
    fun getRemindEvents(date: LocalDate): List<EventEntity>

    /** Events with no alarm time on the earliest such start date on or after date. */
    @Query("SELECT * FROM events WHERE alarm_time IS NULL AND start_date = " +
            "(SELECT MIN(start_date) FROM events WHERE alarm_time IS NULL AND start_date >= :date)")
    /**
     * The inner MIN picks one date, so all no-alarm events of that day come back together; none on
     * or after date gives an empty list.
     */
    fun getNearestNoAlarmEvents(date: LocalDate): List<EventEntity>

    @Query("SELECT * FROM events WHERE start_date = :date AND event_time = :time")
    fun getEventBy(date: LocalDate, time: LocalTime): List<EventEntity>

    /**
     * A list, empty when no row has the id.
     */
    @Query("SELECT * FROM events WHERE event_id = :id")
    fun getEventById(id: Long): List<EventEntity>
}
