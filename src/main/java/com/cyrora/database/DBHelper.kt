package com.cyrora.database

import android.content.Context
import androidx.room.Room

/**
 * Holds the one database of the app. Main-thread queries are allowed, since the receivers read
 * their event in onReceive.
 */
class DBHelper private constructor(context: Context) {
    /**
     * The application context is used, so the singleton holds no activity.
     */
    val db: AppDatabase = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
        .allowMainThreadQueries()
        .build()

    fun getDB(): AppDatabase = db

    companion object {
        private const val DB_NAME = "cyrora.db"

        @Volatile
        private var instance: DBHelper? = null

        /**
         * The second null check inside the lock stops two threads from building two databases.
         */
        fun getInstance(context: Context): DBHelper =
            instance ?: synchronized(this) { instance ?: DBHelper(context).also { instance = it } }
    }
}
