/*
 * Defines the Room database over four tables (measurements, measurement details, devices and the
 * user profile) at schema version 2. Room generates the concrete class, which builds each DAO
 * lazily on first call to its accessor. MIGRATION_1_2 upgrades version-1 files by adding the
 * measurement_details table.
 */
package com.zenritor.yolofit.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zenritor.yolofit.data.local.dao.DeviceDao
import com.zenritor.yolofit.data.local.dao.MeasurementDao
import com.zenritor.yolofit.data.local.dao.MeasurementDetailDao
import com.zenritor.yolofit.data.local.dao.UserProfileDao
import com.zenritor.yolofit.data.local.entity.DeviceEntity
import com.zenritor.yolofit.data.local.entity.MeasurementDetailEntity
import com.zenritor.yolofit.data.local.entity.MeasurementEntity
import com.zenritor.yolofit.data.local.entity.UserProfileEntity

/**
 * Any change to these entities needs a higher version and a matching Migration.
 */
@Database(
    entities = [
        MeasurementEntity::class,
        MeasurementDetailEntity::class,
        DeviceEntity::class,
        UserProfileEntity::class,
    ],
    version = 2,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun measurementDao(): MeasurementDao
    abstract fun measurementDetailDao(): MeasurementDetailDao
    abstract fun deviceDao(): DeviceDao
    abstract fun userProfileDao(): UserProfileDao

    companion object {
        /**
         * The SQL must match MeasurementDetailEntity exactly: column names, types, NOT NULL and
         * primary key. Otherwise the schema check on open rejects the upgraded file.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS measurement_details (
                        measurementId TEXT NOT NULL PRIMARY KEY,
                        dataJson TEXT NOT NULL,
                        updatedAtMs INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
            }
        }
    }
}
