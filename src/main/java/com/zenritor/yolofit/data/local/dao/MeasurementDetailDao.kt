/*
 * Declares Room access to measurement_details keyed by measurementId. It provides a
 * replace-on-conflict upsert, a single-row lookup and a delete.
 */
package com.zenritor.yolofit.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenritor.yolofit.data.local.entity.MeasurementDetailEntity

@Dao
interface MeasurementDetailDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MeasurementDetailEntity)

    /**
     * LIMIT 1 returns at most one row, and no match gives null.
     */
    @Query("SELECT * FROM measurement_details WHERE measurementId = :measurementId LIMIT 1")
    suspend fun getById(measurementId: String): MeasurementDetailEntity?

    @Query("DELETE FROM measurement_details WHERE measurementId = :measurementId")
    suspend fun deleteById(measurementId: String)
}
