/*
 * Implements MeasurementDao over a RoomDatabase with prepared SQLiteStatement objects. One insert
 * adapter built in init serves both insert methods. Writes run in a transaction via
 * performSuspending, and getAllMeasurements returns a Flow that requeries whenever the
 * measurements table is invalidated. deleteByIds builds its SQL on each call, because the
 * placeholder count depends on the list size.
 */
package com.zenritor.yolofit.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zenritor.yolofit.data.local.entity.MeasurementEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MeasurementDao_Impl(
  __db: RoomDatabase,
) : MeasurementDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMeasurementEntity: EntityInsertAdapter<MeasurementEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMeasurementEntity = object : EntityInsertAdapter<MeasurementEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `measurements` (`id`,`measuredAtMs`,`weightKg`,`bodyFatPercentage`,`aiInsightEn`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MeasurementEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.measuredAtMs)
        // weightKg is a non-null Double bound directly. bodyFatPercentage and aiInsightEn become
        // SQL NULL when absent.
        statement.bindDouble(3, entity.weightKg)
        val _tmpBodyFatPercentage: Double? = entity.bodyFatPercentage
        if (_tmpBodyFatPercentage == null) {
          statement.bindNull(4)
        } else {
          statement.bindDouble(4, _tmpBodyFatPercentage)
        }
        val _tmpAiInsightEn: String? = entity.aiInsightEn
        if (_tmpAiInsightEn == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAiInsightEn)
        }
      }
    }
  }

  /**
   * The whole list is written in one transaction, so an exception rolls back every row of the
   * batch.
   */
  public override suspend fun insertMeasurements(measurements: List<MeasurementEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMeasurementEntity.insert(_connection, measurements)
  }

  public override suspend fun insertMeasurement(measurement: MeasurementEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMeasurementEntity.insert(_connection, measurement)
  }

  public override fun getAllMeasurements(): Flow<List<MeasurementEntity>> {
    val _sql: String = "SELECT * FROM measurements ORDER BY measuredAtMs DESC"
    // Reruns the SELECT on each invalidation of measurements and emits the rebuilt list, newest
    // first; an empty table emits an empty list.
    return createFlow(__db, false, arrayOf("measurements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMeasuredAtMs: Int = getColumnIndexOrThrow(_stmt, "measuredAtMs")
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _columnIndexOfBodyFatPercentage: Int = getColumnIndexOrThrow(_stmt, "bodyFatPercentage")
        val _columnIndexOfAiInsightEn: Int = getColumnIndexOrThrow(_stmt, "aiInsightEn")
        val _result: MutableList<MeasurementEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MeasurementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMeasuredAtMs: Long
          _tmpMeasuredAtMs = _stmt.getLong(_columnIndexOfMeasuredAtMs)
          val _tmpWeightKg: Double
          // id, measuredAtMs and weightKg are read without null checks to fit the non-null
          // constructor parameters.
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg)
          val _tmpBodyFatPercentage: Double?
          if (_stmt.isNull(_columnIndexOfBodyFatPercentage)) {
            _tmpBodyFatPercentage = null
          } else {
            _tmpBodyFatPercentage = _stmt.getDouble(_columnIndexOfBodyFatPercentage)
          }
          val _tmpAiInsightEn: String?
          if (_stmt.isNull(_columnIndexOfAiInsightEn)) {
            _tmpAiInsightEn = null
          } else {
            _tmpAiInsightEn = _stmt.getText(_columnIndexOfAiInsightEn)
          }
          // Positional arguments rely on MeasurementEntity's constructor declaring its parameters
          // in this order.
          _item =
              MeasurementEntity(_tmpId,_tmpMeasuredAtMs,_tmpWeightKg,_tmpBodyFatPercentage,_tmpAiInsightEn)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM measurements"
    // Deletes every row in one transaction; getAllMeasurements observers then see an empty list.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByIds(ids: List<String>): Unit {
    // The SQL depends on ids.size, so it is built before preparing. For three ids,
    // appendPlaceholders yields "?,?,?", giving IN (?,?,?), and zero ids leave the parentheses
    // empty.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM measurements WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids bind in list order from index 1, so the first id fills the first placeholder; an id
        // not in the table simply matches nothing.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No converters are needed, because every column is a String, Long or Double.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
