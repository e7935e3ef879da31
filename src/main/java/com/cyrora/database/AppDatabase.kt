/*
 * Room database with one table, events, at schema version 1, whose dates and times pass through
 * Converters.
 */
package com.cyrora.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun eventDAO(): EventDAO
}
