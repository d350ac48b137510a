/*
 * Declares the Room database over the rides, ride points and saved routes tables and hands out one
 * shared instance per process. The migrations below move an older database file forward one
 * version at a time. The table shape each one leaves behind must match what the schema check in
 * CaminoDatabase_Impl expects at version 4, or opening the database fails.
 */
package com.norlelin.camino.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * The app's local SQLite database, opened once and lazily. Version 2 added the
 * saved_routes table, version 3 the rides' remoteId and shareUrl columns and
 * version 4 the saved routes' remoteId column.
 */
@Database(
    entities = [RideEntity::class, RidePointEntity::class, SavedRouteEntity::class],
    version = 4,
    exportSchema = false,
)
abstract class CaminoDatabase : RoomDatabase() {
    abstract fun rideDao(): RideDao
    abstract fun savedRouteDao(): SavedRouteDao

    companion object {
        /**
         * Volatile so that a thread taking the unlocked fast path in get sees an instance that
         * another thread has fully published.
         */
        @Volatile
        private var instance: CaminoDatabase? = null

        /**
         * Creates the saved_routes table.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // The columns match the version 4 saved_routes table except remoteId, which
            // MIGRATION_3_4 appends later.
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS saved_routes (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        profile TEXT NOT NULL,
                        savedAtMillis INTEGER NOT NULL,
                        distanceMeters REAL NOT NULL,
                        durationSeconds REAL NOT NULL,
                        ascentMeters REAL NOT NULL,
                        descentMeters REAL NOT NULL,
                        payloadJson TEXT NOT NULL
                    )
                    """.trimIndent(),
                )
            }
        }

        /**
         * Adds the remoteId and shareUrl columns to the rides table.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(connection: SQLiteConnection) {
                // Both columns are nullable with no default, so existing rides get NULL in each,
                // which the nullable remoteId and shareUrl columns checked at open accept.
                connection.execSQL("ALTER TABLE rides ADD COLUMN remoteId INTEGER")
                connection.execSQL("ALTER TABLE rides ADD COLUMN shareUrl TEXT")
            }
        }

        /**
         * Adds the remoteId column to the saved_routes table.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("ALTER TABLE saved_routes ADD COLUMN remoteId INTEGER")
            }
        }

        /**
         * Double-checked locking: the outer read skips the lock once the database is built, and
         * the inner read stops a thread that waited on the lock from building a second one. The
         * application context keeps the database from holding an Activity. When Room first opens a
         * version 1 file, it runs MIGRATION_1_2, MIGRATION_2_3 and MIGRATION_3_4 in that order.
         */
        fun get(context: Context): CaminoDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CaminoDatabase::class.java,
                    "camino.db",
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .build()
                    .also { instance = it }
            }
    }
}
