package com.zenritor.yolofit.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.zenritor.yolofit.data.local.dao.DeviceDao
import com.zenritor.yolofit.data.local.dao.DeviceDao_Impl
import com.zenritor.yolofit.data.local.dao.MeasurementDao
import com.zenritor.yolofit.data.local.dao.MeasurementDao_Impl
import com.zenritor.yolofit.data.local.dao.MeasurementDetailDao
import com.zenritor.yolofit.data.local.dao.MeasurementDetailDao_Impl
import com.zenritor.yolofit.data.local.dao.UserProfileDao
import com.zenritor.yolofit.data.local.dao.UserProfileDao_Impl
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _measurementDao: Lazy<MeasurementDao> = lazy {
    MeasurementDao_Impl(this)
  }

  private val _measurementDetailDao: Lazy<MeasurementDetailDao> = lazy {
    MeasurementDetailDao_Impl(this)
  }

  private val _deviceDao: Lazy<DeviceDao> = lazy {
    DeviceDao_Impl(this)
  }

  private val _userProfileDao: Lazy<UserProfileDao> = lazy {
    UserProfileDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "0aef554eb12e116c224f28c8e526e7bd", "dc2f38264be1dc5b104b92bd81aec391") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `measurements` (`id` TEXT NOT NULL, `measuredAtMs` INTEGER NOT NULL, `weightKg` REAL NOT NULL, `bodyFatPercentage` REAL, `aiInsightEn` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `measurement_details` (`measurementId` TEXT NOT NULL, `dataJson` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`measurementId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`macAddress` TEXT NOT NULL, `bindingId` TEXT NOT NULL, `bindingTimeMs` INTEGER NOT NULL, `deviceAlias` TEXT, `modelId` TEXT, `productNameZh` TEXT, `productNameEn` TEXT, `productModel` TEXT, `algorithmType` TEXT, `connectType` TEXT, `imageFrontView` TEXT, `imageSetupView` TEXT, PRIMARY KEY(`macAddress`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_profile` (`userId` TEXT NOT NULL, `email` TEXT NOT NULL, `displayName` TEXT NOT NULL, `profileComplete` INTEGER NOT NULL, `avatarUrl` TEXT NOT NULL, `heightCm` INTEGER, `gender` INTEGER, `birthDate` TEXT, `language` TEXT NOT NULL, `weightUnit` TEXT NOT NULL, `heightUnit` TEXT NOT NULL, `marketingOptIn` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0aef554eb12e116c224f28c8e526e7bd')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `measurements`")
        connection.execSQL("DROP TABLE IF EXISTS `measurement_details`")
        connection.execSQL("DROP TABLE IF EXISTS `devices`")
        connection.execSQL("DROP TABLE IF EXISTS `user_profile`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsMeasurements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeasurements.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("measuredAtMs", TableInfo.Column("measuredAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("weightKg", TableInfo.Column("weightKg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("bodyFatPercentage", TableInfo.Column("bodyFatPercentage", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("aiInsightEn", TableInfo.Column("aiInsightEn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeasurements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeasurements: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMeasurements: TableInfo = TableInfo("measurements", _columnsMeasurements, _foreignKeysMeasurements, _indicesMeasurements)
        val _existingMeasurements: TableInfo = TableInfo.read(connection, "measurements")
        if (!_infoMeasurements.equals(_existingMeasurements)) {
          return ValidationResult(false, """
              |measurements(com.zenritor.yolofit.data.local.entity.MeasurementEntity).
              | Expected:
              |""".trimMargin() + _infoMeasurements + """
              |
              | Found:
              |""".trimMargin() + _existingMeasurements)
        }
        val _columnsMeasurementDetails: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeasurementDetails.put("measurementId", TableInfo.Column("measurementId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurementDetails.put("dataJson", TableInfo.Column("dataJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurementDetails.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeasurementDetails: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeasurementDetails: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMeasurementDetails: TableInfo = TableInfo("measurement_details", _columnsMeasurementDetails, _foreignKeysMeasurementDetails, _indicesMeasurementDetails)
        val _existingMeasurementDetails: TableInfo = TableInfo.read(connection, "measurement_details")
        if (!_infoMeasurementDetails.equals(_existingMeasurementDetails)) {
          return ValidationResult(false, """
              |measurement_details(com.zenritor.yolofit.data.local.entity.MeasurementDetailEntity).
              | Expected:
              |""".trimMargin() + _infoMeasurementDetails + """
              |
              | Found:
              |""".trimMargin() + _existingMeasurementDetails)
        }
        val _columnsDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDevices.put("macAddress", TableInfo.Column("macAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("bindingId", TableInfo.Column("bindingId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("bindingTimeMs", TableInfo.Column("bindingTimeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("deviceAlias", TableInfo.Column("deviceAlias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("modelId", TableInfo.Column("modelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("productNameZh", TableInfo.Column("productNameZh", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("productNameEn", TableInfo.Column("productNameEn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("productModel", TableInfo.Column("productModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("algorithmType", TableInfo.Column("algorithmType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("connectType", TableInfo.Column("connectType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("imageFrontView", TableInfo.Column("imageFrontView", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("imageSetupView", TableInfo.Column("imageSetupView", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDevices: TableInfo = TableInfo("devices", _columnsDevices, _foreignKeysDevices, _indicesDevices)
        val _existingDevices: TableInfo = TableInfo.read(connection, "devices")
        if (!_infoDevices.equals(_existingDevices)) {
          return ValidationResult(false, """
              |devices(com.zenritor.yolofit.data.local.entity.DeviceEntity).
              | Expected:
              |""".trimMargin() + _infoDevices + """
              |
              | Found:
              |""".trimMargin() + _existingDevices)
        }
        val _columnsUserProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserProfile.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("email", TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("profileComplete", TableInfo.Column("profileComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("heightCm", TableInfo.Column("heightCm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("gender", TableInfo.Column("gender", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("birthDate", TableInfo.Column("birthDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("language", TableInfo.Column("language", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("weightUnit", TableInfo.Column("weightUnit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("heightUnit", TableInfo.Column("heightUnit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("marketingOptIn", TableInfo.Column("marketingOptIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserProfile: TableInfo = TableInfo("user_profile", _columnsUserProfile, _foreignKeysUserProfile, _indicesUserProfile)
        val _existingUserProfile: TableInfo = TableInfo.read(connection, "user_profile")
        if (!_infoUserProfile.equals(_existingUserProfile)) {
          return ValidationResult(false, """
              |user_profile(com.zenritor.yolofit.data.local.entity.UserProfileEntity).
              | Expected:
              |""".trimMargin() + _infoUserProfile + """
              |
              | Found:
              |""".trimMargin() + _existingUserProfile)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "measurements", "measurement_details", "devices", "user_profile")
  }

  public override fun clearAllTables() {
    super.performClear(false, "measurements", "measurement_details", "devices", "user_profile")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MeasurementDao::class, MeasurementDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MeasurementDetailDao::class, MeasurementDetailDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DeviceDao::class, DeviceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserProfileDao::class, UserProfileDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun measurementDao(): MeasurementDao = _measurementDao.value

  public override fun measurementDetailDao(): MeasurementDetailDao = _measurementDetailDao.value

  public override fun deviceDao(): DeviceDao = _deviceDao.value

  public override fun userProfileDao(): UserProfileDao = _userProfileDao.value
}
