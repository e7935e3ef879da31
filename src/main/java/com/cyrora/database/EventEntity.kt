/*
 * One row of the events table, whose column names are these field names; Room fills event_id on
 * insert when it is null, and every other column may be null.
 */
package com.cyrora.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey(autoGenerate = true) var event_id: Long? = null,
    var title: String? = null,
    var start_date: LocalDate? = null,
    var end_date: LocalDate? = null,
    var event_time: LocalTime? = null,
    var alarm_time: LocalTime? = null
)
