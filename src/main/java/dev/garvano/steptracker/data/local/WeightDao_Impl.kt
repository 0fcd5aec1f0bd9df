/*
 * Implements the weight DAO over the `weight_entries` table with Room's statement API. Writes go
 * through one upsert adapter that runs an INSERT and, when the row's `epochDay` already exists, an
 * UPDATE keyed by that day. Reads share one row-to-`WeightEntity` mapping: `observeAll` re-emits
 * whenever the table is invalidated, while `getAll` and `getByDay` read once. Each statement is
 * prepared on a connection lent by `performSuspending` or `createFlow`, and it is closed in a
 * `finally` block.
 */
package dev.garvano.steptracker.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:filename", "ktlint:standard:function-naming")
internal class WeightDao_Impl(
    __db: RoomDatabase,
) : WeightDao {
    /**
     * Database that supplies every connection and drives the invalidation behind `observeAll`.
     */
    private val __db: RoomDatabase

    /**
     * Shared by `upsert` and `upsertAll`, so single and batch writes bind columns the same way.
     */
    private val __upsertAdapterOfWeightEntity: EntityUpsertAdapter<WeightEntity>

    init {
        this.__db = __db
        this.__upsertAdapterOfWeightEntity =
            EntityUpsertAdapter<WeightEntity>(
                entityInsertAdapter =
                    object : EntityInsertAdapter<WeightEntity>() {
                        // The column order here must match the bind indexes 1 to 5 below;
                        // reordering one without the other would write values into the wrong
                        // columns.
                        protected override fun createQuery(): String = "INSERT INTO `weight_entries` (`epochDay`,`kg`,`source`,`healthConnectRecordId`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?)"

                        protected override fun bind(
                            statement: SQLiteStatement,
                            entity: WeightEntity,
                        ) {
                            statement.bindLong(1, entity.epochDay)
                            statement.bindDouble(2, entity.kg)
                            statement.bindText(3, entity.source)
                            // The record id is nullable, for example on manual entries, so it is
                            // bound as SQL NULL rather than as text.
                            val _tmpHealthConnectRecordId: String? = entity.healthConnectRecordId
                            if (_tmpHealthConnectRecordId == null) {
                                statement.bindNull(4)
                            } else {
                                statement.bindText(4, _tmpHealthConnectRecordId)
                            }
                            statement.bindLong(5, entity.updatedAtEpochMillis)
                        }
                    },
                updateAdapter =
                    object : EntityDeleteOrUpdateAdapter<WeightEntity>() {
                        // Fallback when the insert hits an existing `epochDay`. Placeholder 6 is
                        // the WHERE key, and `epochDay` is also re-set to the same value, so the
                        // row's day never changes.
                        protected override fun createQuery(): String = "UPDATE `weight_entries` SET `epochDay` = ?,`kg` = ?,`source` = ?,`healthConnectRecordId` = ?,`updatedAtEpochMillis` = ? WHERE `epochDay` = ?"

                        protected override fun bind(
                            statement: SQLiteStatement,
                            entity: WeightEntity,
                        ) {
                            statement.bindLong(1, entity.epochDay)
                            statement.bindDouble(2, entity.kg)
                            statement.bindText(3, entity.source)
                            val _tmpHealthConnectRecordId: String? = entity.healthConnectRecordId
                            if (_tmpHealthConnectRecordId == null) {
                                statement.bindNull(4)
                            } else {
                                statement.bindText(4, _tmpHealthConnectRecordId)
                            }
                            statement.bindLong(5, entity.updatedAtEpochMillis)
                            // Binds the key again for the WHERE clause. An entity with `epochDay`
                            // 19800 puts 19800 in both placeholder 1 and placeholder 6, which
                            // overwrites only that day's row.
                            statement.bindLong(6, entity.epochDay)
                        }
                    },
            )
    }

    /**
     * Arguments are read-only false and in-transaction true, so the insert-or-update pair runs
     * atomically for this one entry.
     */
    override suspend fun upsert(entry: WeightEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __upsertAdapterOfWeightEntity.upsert(_connection, entry)
        }

    /**
     * The whole list is upserted in one transaction in list order. If two entries share an
     * `epochDay`, the later one's values end up in the row. An empty list writes nothing.
     */
    override suspend fun upsertAll(entries: List<WeightEntity>): Unit =
        performSuspending(__db, false, true) { _connection ->
            __upsertAdapterOfWeightEntity.upsert(_connection, entries)
        }

    override fun observeAll(): Flow<List<WeightEntity>> {
        // The same query as `getAll`, so both return rows in ascending day order.
        val _sql: String = "SELECT * FROM weight_entries ORDER BY epochDay ASC"
        // `createFlow` watches `weight_entries`, reruns this block after any write to that table
        // and emits a freshly built list each time.
        return createFlow(__db, false, arrayOf("weight_entries")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Indexes are looked up once by column name, not by position. A missing column
                // throws here before any row is read.
                val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
                val _columnIndexOfKg: Int = getColumnIndexOrThrow(_stmt, "kg")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfHealthConnectRecordId: Int = getColumnIndexOrThrow(_stmt, "healthConnectRecordId")
                val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: MutableList<WeightEntity> = mutableListOf()
                // Each `step()` moves to the next row and returns false after the last one, so an
                // empty table yields an empty list.
                while (_stmt.step()) {
                    val _item: WeightEntity
                    val _tmpEpochDay: Long
                    _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
                    val _tmpKg: Double
                    _tmpKg = _stmt.getDouble(_columnIndexOfKg)
                    val _tmpSource: String
                    // `source` is read as non-null text, matching the non-null `source` property
                    // the entity requires.
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpHealthConnectRecordId: String?
                    if (_stmt.isNull(_columnIndexOfHealthConnectRecordId)) {
                        _tmpHealthConnectRecordId = null
                    } else {
                        _tmpHealthConnectRecordId = _stmt.getText(_columnIndexOfHealthConnectRecordId)
                    }
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _item =
                        WeightEntity(
                            epochDay = _tmpEpochDay,
                            kg = _tmpKg,
                            source = _tmpSource,
                            healthConnectRecordId = _tmpHealthConnectRecordId,
                            updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
                        )
                    _result.add(_item)
                }
                // The last expression of the block is the value the flow emits.
                _result
            } finally {
                // Runs even when a column lookup or read throws, so the prepared statement is
                // never left open.
                _stmt.close()
            }
        }
    }

    override suspend fun getAll(): List<WeightEntity> {
        val _sql: String = "SELECT * FROM weight_entries ORDER BY epochDay ASC"
        // Read-only and outside a transaction: a one-shot snapshot with the same ordering and
        // mapping as `observeAll`.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
                val _columnIndexOfKg: Int = getColumnIndexOrThrow(_stmt, "kg")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfHealthConnectRecordId: Int = getColumnIndexOrThrow(_stmt, "healthConnectRecordId")
                val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: MutableList<WeightEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: WeightEntity
                    val _tmpEpochDay: Long
                    _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
                    val _tmpKg: Double
                    _tmpKg = _stmt.getDouble(_columnIndexOfKg)
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpHealthConnectRecordId: String?
                    if (_stmt.isNull(_columnIndexOfHealthConnectRecordId)) {
                        _tmpHealthConnectRecordId = null
                    } else {
                        _tmpHealthConnectRecordId = _stmt.getText(_columnIndexOfHealthConnectRecordId)
                    }
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _item =
                        WeightEntity(
                            epochDay = _tmpEpochDay,
                            kg = _tmpKg,
                            source = _tmpSource,
                            healthConnectRecordId = _tmpHealthConnectRecordId,
                            updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun getByDay(epochDay: Long): WeightEntity? {
        // `epochDay` is the primary key, so at most one row can match; `LIMIT 1` lets the read
        // stop after that row.
        val _sql: String = "SELECT * FROM weight_entries WHERE epochDay = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The day must be bound before the first `step()`, because that call is what runs
                // the query.
                _stmt.bindLong(1, epochDay)
                val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
                val _columnIndexOfKg: Int = getColumnIndexOrThrow(_stmt, "kg")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfHealthConnectRecordId: Int = getColumnIndexOrThrow(_stmt, "healthConnectRecordId")
                val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: WeightEntity?
                if (_stmt.step()) {
                    val _tmpEpochDay: Long
                    _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
                    val _tmpKg: Double
                    _tmpKg = _stmt.getDouble(_columnIndexOfKg)
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpHealthConnectRecordId: String?
                    if (_stmt.isNull(_columnIndexOfHealthConnectRecordId)) {
                        _tmpHealthConnectRecordId = null
                    } else {
                        _tmpHealthConnectRecordId = _stmt.getText(_columnIndexOfHealthConnectRecordId)
                    }
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result =
                        WeightEntity(
                            epochDay = _tmpEpochDay,
                            kg = _tmpKg,
                            source = _tmpSource,
                            healthConnectRecordId = _tmpHealthConnectRecordId,
                            updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun deleteByDay(epochDay: Long) {
        val _sql: String = "DELETE FROM weight_entries WHERE epochDay = ?"
        // Runs as a write inside a transaction. Deleting a day with no row changes nothing and
        // raises no error.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindLong(1, epochDay)
                // One `step()` executes the DELETE; its boolean result is ignored because the
                // statement produces no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty because every column maps directly to a Long, Double or String, so no type
         * converters are needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
