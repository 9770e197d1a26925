/*
 * Declares the Room contract for the measurements table. It covers replace-on-conflict inserts, a
 * live list ordered newest measuredAtMs first, a full wipe, and a batch delete by id.
 */
package com.zenritor.yolofit.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenritor.yolofit.data.local.entity.MeasurementEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MeasurementDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMeasurements(measurements: List<MeasurementEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMeasurement(measurement: MeasurementEntity)

    @Query("SELECT * FROM measurements ORDER BY measuredAtMs DESC")
    fun getAllMeasurements(): Flow<List<MeasurementEntity>>

    @Query("DELETE FROM measurements")
    suspend fun clearAll()

    /**
     * The ids list expands into one placeholder per element.
     */
    @Query("DELETE FROM measurements WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)
}
