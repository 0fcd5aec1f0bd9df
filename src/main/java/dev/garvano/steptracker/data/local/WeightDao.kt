/*
 * Declares the reads and writes on weight_entries. Upserts keyed by epochDay replace a day's
 * existing row, list reads come back in ascending day order, and observeAll emits a fresh list
 * after each change.
 */
package dev.garvano.steptracker.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface WeightDao {
    @Upsert suspend fun upsert(entry: WeightEntity)
    @Upsert suspend fun upsertAll(entries: List<WeightEntity>)
    @Query("SELECT * FROM weight_entries ORDER BY epochDay ASC") fun observeAll(): Flow<List<WeightEntity>>
    @Query("SELECT * FROM weight_entries ORDER BY epochDay ASC") suspend fun getAll(): List<WeightEntity>
    /**
     * Returns null when the day has no row.
     */
    @Query("SELECT * FROM weight_entries WHERE epochDay = :epochDay LIMIT 1") suspend fun getByDay(epochDay: Long): WeightEntity?
    @Query("DELETE FROM weight_entries WHERE epochDay = :epochDay") suspend fun deleteByDay(epochDay: Long)
}
