/*
 * Implements DailyStepsDao on a RoomDatabase by running SQLite statements directly. Reads go
 * through performSuspending in read-only mode, and the only write goes through an upsert adapter.
 * saveIfHigher wraps the inherited check-then-write logic in one suspending transaction. Every
 * query prepares its own statement, binds arguments by position, maps columns by name into
 * DailyStepsEntity and closes the statement in a finally block.
 */
package dev.garvano.steptracker.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class DailyStepsDao_Impl(
  __db: RoomDatabase,
) : DailyStepsDao() {
  /**
   * Database handle that every method uses to obtain its connection.
   */
  private val __db: RoomDatabase

  /**
   * Room's upsert adapter tries the INSERT first and runs the UPDATE when the insert hits a
   * unique-constraint conflict.
   */
  private val __upsertAdapterOfDailyStepsEntity: EntityUpsertAdapter<DailyStepsEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfDailyStepsEntity = EntityUpsertAdapter<DailyStepsEntity>(object :
        EntityInsertAdapter<DailyStepsEntity>() {
      // The column order here fixes the bind positions below: epochDay 1, steps 2, source 3,
      // partial 4, updatedAtEpochMillis 5.
      protected override fun createQuery(): String =
          "INSERT INTO `daily_steps` (`epochDay`,`steps`,`source`,`partial`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyStepsEntity) {
        statement.bindLong(1, entity.epochDay)
        statement.bindLong(2, entity.steps)
        statement.bindText(3, entity.source)
        // SQLite has no boolean type, so partial is stored as 1 for true and 0 for false; the
        // readers treat any nonzero value as true.
        val _tmp: Int = if (entity.partial) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.updatedAtEpochMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<DailyStepsEntity>() {
      // Rewrites every column of the row whose epochDay matches, and epochDay itself is set to the
      // same value.
      protected override fun createQuery(): String =
          "UPDATE `daily_steps` SET `epochDay` = ?,`steps` = ?,`source` = ?,`partial` = ?,`updatedAtEpochMillis` = ? WHERE `epochDay` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DailyStepsEntity) {
        statement.bindLong(1, entity.epochDay)
        statement.bindLong(2, entity.steps)
        statement.bindText(3, entity.source)
        val _tmp: Int = if (entity.partial) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.updatedAtEpochMillis)
        // Position 6 feeds the WHERE clause, so the row is found by the entity's own epochDay.
        statement.bindLong(6, entity.epochDay)
      }
    })
  }

  /**
   * The inherited get and upsert run in one transaction, so no other write can land between the
   * check and the write. Example: with 8000 stored, an incoming 7500 returns false and writes
   * nothing, while an incoming 9000 upserts and returns true.
   */
  public override suspend fun saveIfHigher(entity: DailyStepsEntity): Boolean = performInTransactionSuspending(__db, {
    super@DailyStepsDao_Impl.saveIfHigher(entity)
  })

  /**
   * Passes read-only false and in-transaction true, so the write always runs inside a transaction.
   */
  protected override suspend fun upsert(entity: DailyStepsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDailyStepsEntity.upsert(_connection, entity)
  }

  /**
   * Covers the half-open range [start, end). For example, start 19000 and end 19007 yield at most
   * seven rows in ascending order, and the list is empty when end is not greater than start.
   */
  public override suspend fun between(startEpochDay: Long, endEpochDayExclusive: Long): List<DailyStepsEntity> {
    val _sql: String = "SELECT * FROM daily_steps WHERE epochDay >= ? AND epochDay < ? ORDER BY epochDay ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startEpochDay)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endEpochDayExclusive)
        // Columns are looked up by name once, before stepping, and a missing column throws instead
        // of reading the wrong field.
        val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<DailyStepsEntity> = mutableListOf()
        // Each step() moves to the next row and returns false at the end, so no match leaves
        // _result empty.
        while (_stmt.step()) {
          val _item: DailyStepsEntity
          val _tmpEpochDay: Long
          _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
          val _tmpSteps: Long
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpPartial: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = DailyStepsEntity(_tmpEpochDay,_tmpSteps,_tmpSource,_tmpPartial,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when the given day has no stored row.
   */
  public override suspend fun get(epochDay: Long): DailyStepsEntity? {
    val _sql: String = "SELECT * FROM daily_steps WHERE epochDay = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, epochDay)
        val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: DailyStepsEntity?
        if (_stmt.step()) {
          val _tmpEpochDay: Long
          _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
          val _tmpSteps: Long
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpPartial: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = DailyStepsEntity(_tmpEpochDay,_tmpSteps,_tmpSource,_tmpPartial,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the smallest stored epochDay, or null when the table is empty.
   */
  public override suspend fun firstEpochDay(): Long? {
    val _sql: String = "SELECT MIN(epochDay) FROM daily_steps"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          // An aggregate over an empty table still returns one row whose value is NULL, so this
          // check is what yields null.
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest stored epochDay and handles NULL the same way as firstEpochDay.
   */
  public override suspend fun lastEpochDay(): Long? {
    val _sql: String = "SELECT MAX(epochDay) FROM daily_steps"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM daily_steps"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT(*) arrives as a 64-bit value and is narrowed to Int; an empty table gives 0.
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

  public companion object {
    /**
     * No type converters are needed because every column maps to Long, String or an integer-backed
     * Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
