/*
 * Implements DeviceDao against a RoomDatabase by running fixed SQL strings through prepared
 * SQLiteStatement objects. A single insert adapter, built once in init, serves both insert
 * methods. Each other query or update prepares its own statement, binds parameters by 1-based
 * index, steps it and closes it in a finally block. Writes run through performSuspending as
 * non-read-only transactions, and one-shot reads run read-only outside a transaction.
 * getAllDevices instead wraps its query in a Flow that reruns when the devices table is
 * invalidated. The only shared state is the database and the adapter.
 */
package com.zenritor.yolofit.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zenritor.yolofit.data.local.entity.DeviceEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class DeviceDao_Impl(
  __db: RoomDatabase,
) : DeviceDao {
  /**
   * Database that every statement runs against; it supplies connections to performSuspending and
   * createFlow and the invalidation tracking behind the Flow.
   */
  private val __db: RoomDatabase

  /**
   * Reused for every insert call; it holds the INSERT OR REPLACE text and the entity-to-parameter
   * binding.
   */
  private val __insertAdapterOfDeviceEntity: EntityInsertAdapter<DeviceEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDeviceEntity = object : EntityInsertAdapter<DeviceEntity>() {
      // With INSERT OR REPLACE, SQLite deletes any existing row that clashes on a unique or
      // primary key before inserting, so re-inserting a device overwrites it rather than failing.
      // The twelve column names must stay in the same order as the bind indices below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `devices` (`macAddress`,`bindingId`,`bindingTimeMs`,`deviceAlias`,`modelId`,`productNameZh`,`productNameEn`,`productModel`,`algorithmType`,`connectType`,`imageFrontView`,`imageSetupView`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indices start at 1 and follow the column list: macAddress is 1 and
      // imageSetupView is 12. Non-null fields are bound directly. Each nullable String is checked
      // and bound as SQL NULL when absent, because bindText takes a non-null value.
      protected override fun bind(statement: SQLiteStatement, entity: DeviceEntity) {
        statement.bindText(1, entity.macAddress)
        statement.bindText(2, entity.bindingId)
        statement.bindLong(3, entity.bindingTimeMs)
        val _tmpDeviceAlias: String? = entity.deviceAlias
        if (_tmpDeviceAlias == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDeviceAlias)
        }
        val _tmpModelId: String? = entity.modelId
        if (_tmpModelId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpModelId)
        }
        val _tmpProductNameZh: String? = entity.productNameZh
        if (_tmpProductNameZh == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpProductNameZh)
        }
        val _tmpProductNameEn: String? = entity.productNameEn
        if (_tmpProductNameEn == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpProductNameEn)
        }
        val _tmpProductModel: String? = entity.productModel
        if (_tmpProductModel == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpProductModel)
        }
        val _tmpAlgorithmType: String? = entity.algorithmType
        if (_tmpAlgorithmType == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAlgorithmType)
        }
        val _tmpConnectType: String? = entity.connectType
        if (_tmpConnectType == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpConnectType)
        }
        val _tmpImageFrontView: String? = entity.imageFrontView
        if (_tmpImageFrontView == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpImageFrontView)
        }
        val _tmpImageSetupView: String? = entity.imageSetupView
        if (_tmpImageSetupView == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpImageSetupView)
        }
      }
    }
  }

  /**
   * Inserts the whole list on one connection inside one transaction, so an exception partway rolls
   * back the rows already written; an empty list writes nothing.
   */
  public override suspend fun insertDevices(devices: List<DeviceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeviceEntity.insert(_connection, devices)
  }

  public override suspend fun insertDevice(device: DeviceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeviceEntity.insert(_connection, device)
  }

  public override fun getAllDevices(): Flow<List<DeviceEntity>> {
    val _sql: String = "SELECT * FROM devices ORDER BY bindingTimeMs DESC"
    // The false argument means the read is not wrapped in a transaction; the block reruns and the
    // Flow emits a fresh list each time a write invalidates the devices table.
    return createFlow(__db, false, arrayOf("devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name once per run, so the mapping does not depend on
        // column position; a missing column throws from getColumnIndexOrThrow.
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "macAddress")
        val _columnIndexOfBindingId: Int = getColumnIndexOrThrow(_stmt, "bindingId")
        val _columnIndexOfBindingTimeMs: Int = getColumnIndexOrThrow(_stmt, "bindingTimeMs")
        val _columnIndexOfDeviceAlias: Int = getColumnIndexOrThrow(_stmt, "deviceAlias")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfProductNameZh: Int = getColumnIndexOrThrow(_stmt, "productNameZh")
        val _columnIndexOfProductNameEn: Int = getColumnIndexOrThrow(_stmt, "productNameEn")
        val _columnIndexOfProductModel: Int = getColumnIndexOrThrow(_stmt, "productModel")
        val _columnIndexOfAlgorithmType: Int = getColumnIndexOrThrow(_stmt, "algorithmType")
        val _columnIndexOfConnectType: Int = getColumnIndexOrThrow(_stmt, "connectType")
        val _columnIndexOfImageFrontView: Int = getColumnIndexOrThrow(_stmt, "imageFrontView")
        val _columnIndexOfImageSetupView: Int = getColumnIndexOrThrow(_stmt, "imageSetupView")
        val _result: MutableList<DeviceEntity> = mutableListOf()
        // Each step advances to the next row, newest bindingTimeMs first, and the list keeps that
        // order; no rows yields an empty list, not null.
        while (_stmt.step()) {
          val _item: DeviceEntity
          val _tmpMacAddress: String
          // macAddress, bindingId and bindingTimeMs are read without a null check, matching the
          // non-null constructor parameters they feed.
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpBindingId: String
          _tmpBindingId = _stmt.getText(_columnIndexOfBindingId)
          val _tmpBindingTimeMs: Long
          _tmpBindingTimeMs = _stmt.getLong(_columnIndexOfBindingTimeMs)
          val _tmpDeviceAlias: String?
          if (_stmt.isNull(_columnIndexOfDeviceAlias)) {
            _tmpDeviceAlias = null
          } else {
            _tmpDeviceAlias = _stmt.getText(_columnIndexOfDeviceAlias)
          }
          val _tmpModelId: String?
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          }
          val _tmpProductNameZh: String?
          if (_stmt.isNull(_columnIndexOfProductNameZh)) {
            _tmpProductNameZh = null
          } else {
            _tmpProductNameZh = _stmt.getText(_columnIndexOfProductNameZh)
          }
          val _tmpProductNameEn: String?
          if (_stmt.isNull(_columnIndexOfProductNameEn)) {
            _tmpProductNameEn = null
          } else {
            _tmpProductNameEn = _stmt.getText(_columnIndexOfProductNameEn)
          }
          val _tmpProductModel: String?
          if (_stmt.isNull(_columnIndexOfProductModel)) {
            _tmpProductModel = null
          } else {
            _tmpProductModel = _stmt.getText(_columnIndexOfProductModel)
          }
          val _tmpAlgorithmType: String?
          if (_stmt.isNull(_columnIndexOfAlgorithmType)) {
            _tmpAlgorithmType = null
          } else {
            _tmpAlgorithmType = _stmt.getText(_columnIndexOfAlgorithmType)
          }
          val _tmpConnectType: String?
          if (_stmt.isNull(_columnIndexOfConnectType)) {
            _tmpConnectType = null
          } else {
            _tmpConnectType = _stmt.getText(_columnIndexOfConnectType)
          }
          val _tmpImageFrontView: String?
          if (_stmt.isNull(_columnIndexOfImageFrontView)) {
            _tmpImageFrontView = null
          } else {
            _tmpImageFrontView = _stmt.getText(_columnIndexOfImageFrontView)
          }
          val _tmpImageSetupView: String?
          if (_stmt.isNull(_columnIndexOfImageSetupView)) {
            _tmpImageSetupView = null
          } else {
            _tmpImageSetupView = _stmt.getText(_columnIndexOfImageSetupView)
          }
          // Arguments are passed positionally, so they rely on DeviceEntity's constructor
          // declaring its parameters in exactly this order.
          _item =
              DeviceEntity(_tmpMacAddress,_tmpBindingId,_tmpBindingTimeMs,_tmpDeviceAlias,_tmpModelId,_tmpProductNameZh,_tmpProductNameEn,_tmpProductModel,_tmpAlgorithmType,_tmpConnectType,_tmpImageFrontView,_tmpImageSetupView)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or a getText call
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getMacAddresses(): List<String> {
    val _sql: String = "SELECT macAddress FROM devices"
    // The arguments true, false request a read-only connection with no transaction, since a single
    // SELECT needs none.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so index 0 is read directly instead of through a name
          // lookup.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countDevices(): Int {
    val _sql: String = "SELECT COUNT(*) FROM devices"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even for an empty table, so 0 devices gives 0; the else branch
        // covers a step that returns no row. getLong is narrowed with toInt, which keeps only the
        // low 32 bits.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateAlias(macAddress: String, alias: String): Unit {
    val _sql: String = "UPDATE devices SET deviceAlias = ? WHERE macAddress = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // alias fills the first placeholder and macAddress the second, matching the SET-then-WHERE
        // order of the SQL; a mac with no row updates zero rows without error.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, alias)
        _argIndex = 2
        _stmt.bindText(_argIndex, macAddress)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteDevice(macAddress: String): Unit {
    val _sql: String = "DELETE FROM devices WHERE macAddress = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A mac with no matching row deletes nothing and raises no error.
        _stmt.bindText(_argIndex, macAddress)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM devices"
    // Removes every device row in one transaction; observers of getAllDevices then receive an
    // empty list.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps to a String, a Long or their nullable forms, which the
     * statement binds natively.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
