/*
 * Stores, loads and removes one JSON payload per measurement id in the measurement_details table,
 * using Room's driver-level statement API. Writes share one insert adapter built in init and run
 * inside a transaction, while reads use a read-only connection. Each query method prepares its own
 * statement and closes it in finally, so no statement outlives the connection block it was
 * prepared in.
 */
package com.zenritor.yolofit.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zenritor.yolofit.data.local.entity.MeasurementDetailEntity
import kotlin.reflect.KClass

class MeasurementDetailDao_Impl(
  __db: RoomDatabase,
) : MeasurementDetailDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMeasurementDetailEntity:
      EntityInsertAdapter<MeasurementDetailEntity>
  init {
    this.__db = __db
    // Column order in the query and the bind positions must match: 1 is measurementId, 2 is
    // dataJson and 3 is updatedAtMs. Reordering one without the other writes values into the wrong
    // columns.
    this.__insertAdapterOfMeasurementDetailEntity = object :
        EntityInsertAdapter<MeasurementDetailEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `measurement_details` (`measurementId`,`dataJson`,`updatedAtMs`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MeasurementDetailEntity) {
        statement.bindText(1, entity.measurementId)
        statement.bindText(2, entity.dataJson)
        statement.bindLong(3, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs in a write transaction. Because the query is INSERT OR REPLACE, a row that conflicts on a
   * unique key is replaced instead of raising an error, so upserting the same id twice keeps the
   * later payload.
   */
  public override suspend fun upsert(entity: MeasurementDetailEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMeasurementDetailEntity.insert(_connection, entity)
  }

  public override suspend fun getById(measurementId: String): MeasurementDetailEntity? {
    val _sql: String = "SELECT * FROM measurement_details WHERE measurementId = ? LIMIT 1"
    // Runs read-only and outside a transaction, and returns null when no row matches.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, measurementId)
        // Throws if the column is missing from the result set, so a schema change that drops a
        // column fails here instead of reading a wrong index.
        val _columnIndexOfMeasurementId: Int = getColumnIndexOrThrow(_stmt, "measurementId")
        val _columnIndexOfDataJson: Int = getColumnIndexOrThrow(_stmt, "dataJson")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MeasurementDetailEntity?
        if (_stmt.step()) {
          val _tmpMeasurementId: String
          _tmpMeasurementId = _stmt.getText(_columnIndexOfMeasurementId)
          val _tmpDataJson: String
          _tmpDataJson = _stmt.getText(_columnIndexOfDataJson)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = MeasurementDetailEntity(_tmpMeasurementId,_tmpDataJson,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(measurementId: String): Unit {
    val _sql: String = "DELETE FROM measurement_details WHERE measurementId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, measurementId)
        // A single step executes the delete. An id with no matching row leaves the table unchanged
        // and raises nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
