/*
 * Declares the Room data-access contract for the devices table. It covers replace-on-conflict
 * inserts, a live list with the newest binding first, and lookups, alias edits and deletes by
 * macAddress.
 */
package com.zenritor.yolofit.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenritor.yolofit.data.local.entity.DeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDevices(devices: List<DeviceEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDevice(device: DeviceEntity)

    /**
     * Emits again whenever the devices table changes, so observers see inserts, alias updates and
     * deletes without re-querying.
     */
    @Query("SELECT * FROM devices ORDER BY bindingTimeMs DESC")
    fun getAllDevices(): Flow<List<DeviceEntity>>

    @Query("SELECT macAddress FROM devices")
    suspend fun getMacAddresses(): List<String>

    @Query("SELECT COUNT(*) FROM devices")
    suspend fun countDevices(): Int

    @Query("UPDATE devices SET deviceAlias = :alias WHERE macAddress = :macAddress")
    suspend fun updateAlias(macAddress: String, alias: String)

    @Query("DELETE FROM devices WHERE macAddress = :macAddress")
    suspend fun deleteDevice(macAddress: String)

    @Query("DELETE FROM devices")
    suspend fun clearAll()
}
