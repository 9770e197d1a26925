/*
 * Implements the user-profile queries by binding entity fields to SQL parameters and mapping
 * result columns back into a UserProfileEntity. One insert adapter, built in init, serves every
 * insert. Lookups are wrapped in a Flow that Room re-runs when user_profile changes, and writes go
 * through suspending transactional calls. Booleans are stored as 0 or 1, and the nullable height,
 * gender and birth date are stored as SQL NULL when absent, so the read path must reverse both
 * conversions.
 */
package com.zenritor.yolofit.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zenritor.yolofit.data.local.entity.UserProfileEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

class UserProfileDao_Impl(
  __db: RoomDatabase,
) : UserProfileDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserProfileEntity: EntityInsertAdapter<UserProfileEntity>
  init {
    this.__db = __db
    // Parameter positions 1 to 12 follow the column list in the query exactly. Adding a column to
    // the entity means extending both the list and bind together.
    this.__insertAdapterOfUserProfileEntity = object :
        EntityInsertAdapter<UserProfileEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_profile` (`userId`,`email`,`displayName`,`profileComplete`,`avatarUrl`,`heightCm`,`gender`,`birthDate`,`language`,`weightUnit`,`heightUnit`,`marketingOptIn`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserProfileEntity) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.email)
        statement.bindText(3, entity.displayName)
        // Booleans become integers: true binds 1 and false binds 0, which matches the nonzero test
        // used when reading.
        val _tmp: Int = if (entity.profileComplete) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.avatarUrl)
        // Nullable fields bind SQL NULL instead of a value, so the read side's isNull check can
        // restore null. For example, a heightCm of 175 binds the long 175.
        val _tmpHeightCm: Int? = entity.heightCm
        if (_tmpHeightCm == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpHeightCm.toLong())
        }
        val _tmpGender: Int? = entity.gender
        if (_tmpGender == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpGender.toLong())
        }
        val _tmpBirthDate: String? = entity.birthDate
        if (_tmpBirthDate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpBirthDate)
        }
        statement.bindText(9, entity.language)
        statement.bindText(10, entity.weightUnit)
        statement.bindText(11, entity.heightUnit)
        val _tmp_1: Int = if (entity.marketingOptIn) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
      }
    }
  }

  /**
   * Runs in a write transaction. A conflicting row is replaced whole, so every column of the
   * stored profile takes userProfile's values, including its nulls.
   */
  public override suspend fun insertUserProfile(userProfile: UserProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserProfileEntity.insert(_connection, userProfile)
  }

  public override fun getUserProfile(userId: String): Flow<UserProfileEntity?> {
    val _sql: String = "SELECT * FROM user_profile WHERE userId = ?"
    // Runs outside a transaction. Room re-runs this block and emits whenever any write touches the
    // user_profile table, not only this user's row.
    return createFlow(__db, false, arrayOf("user_profile")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, userId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfProfileComplete: Int = getColumnIndexOrThrow(_stmt, "profileComplete")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfWeightUnit: Int = getColumnIndexOrThrow(_stmt, "weightUnit")
        val _columnIndexOfHeightUnit: Int = getColumnIndexOrThrow(_stmt, "heightUnit")
        val _columnIndexOfMarketingOptIn: Int = getColumnIndexOrThrow(_stmt, "marketingOptIn")
        val _result: UserProfileEntity?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpProfileComplete: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so a stored 2 also becomes true.
          _tmp = _stmt.getLong(_columnIndexOfProfileComplete).toInt()
          _tmpProfileComplete = _tmp != 0
          val _tmpAvatarUrl: String
          _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          val _tmpHeightCm: Int?
          if (_stmt.isNull(_columnIndexOfHeightCm)) {
            _tmpHeightCm = null
          } else {
            _tmpHeightCm = _stmt.getLong(_columnIndexOfHeightCm).toInt()
          }
          val _tmpGender: Int?
          if (_stmt.isNull(_columnIndexOfGender)) {
            _tmpGender = null
          } else {
            _tmpGender = _stmt.getLong(_columnIndexOfGender).toInt()
          }
          val _tmpBirthDate: String?
          if (_stmt.isNull(_columnIndexOfBirthDate)) {
            _tmpBirthDate = null
          } else {
            _tmpBirthDate = _stmt.getText(_columnIndexOfBirthDate)
          }
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpWeightUnit: String
          _tmpWeightUnit = _stmt.getText(_columnIndexOfWeightUnit)
          val _tmpHeightUnit: String
          _tmpHeightUnit = _stmt.getText(_columnIndexOfHeightUnit)
          val _tmpMarketingOptIn: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMarketingOptIn).toInt()
          _tmpMarketingOptIn = _tmp_1 != 0
          _result = UserProfileEntity(_tmpUserId,_tmpEmail,_tmpDisplayName,_tmpProfileComplete,_tmpAvatarUrl,_tmpHeightCm,_tmpGender,_tmpBirthDate,_tmpLanguage,_tmpWeightUnit,_tmpHeightUnit,_tmpMarketingOptIn)
        } else {
          _result = null
        }
        // The statement is closed in finally on every run, whether mapping succeeds or a column
        // lookup throws.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteUserProfile(userId: String): Unit {
    val _sql: String = "DELETE FROM user_profile WHERE userId = ?"
    // Deleting an absent userId changes nothing and does not throw. Once a row is removed, active
    // getUserProfile flows for that id re-query and emit null.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps to a built-in SQLite type, so this DAO needs no
     * type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
