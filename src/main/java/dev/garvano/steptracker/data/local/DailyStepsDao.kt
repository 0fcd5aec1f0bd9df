package dev.garvano.steptracker.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

@Dao
abstract class DailyStepsDao {
    /**
     * Writes [entity] unless the stored row for the same day already has at
     * least as many steps. Returns whether it wrote.
     */
    @Transaction
    open suspend fun saveIfHigher(entity: DailyStepsEntity): Boolean {
        // The read and the write share one transaction, so no other save can land between the
        // check and the upsert.
        val existing = get(entity.epochDay)
        // An equal count also skips the write, so re-saving the same total leaves the stored row
        // untouched.
        if (existing != null && existing.steps >= entity.steps) return false
        upsert(entity)
        return true
    }

    /**
     * Overwrites the stored row with [entity] unconditionally.
     */
    @Upsert
    protected abstract suspend fun upsert(entity: DailyStepsEntity)

    /**
     * Half-open range: the end day is excluded, so adjacent ranges never overlap.
     */
    @Query("SELECT * FROM daily_steps WHERE epochDay >= :startEpochDay AND epochDay < :endEpochDayExclusive ORDER BY epochDay ASC")
    abstract suspend fun between(startEpochDay: Long, endEpochDayExclusive: Long): List<DailyStepsEntity>

    @Query("SELECT * FROM daily_steps WHERE epochDay = :epochDay LIMIT 1")
    abstract suspend fun get(epochDay: Long): DailyStepsEntity?

    @Query("SELECT MIN(epochDay) FROM daily_steps")
    abstract suspend fun firstEpochDay(): Long?

    @Query("SELECT MAX(epochDay) FROM daily_steps")
    abstract suspend fun lastEpochDay(): Long?

    /** Distinct calendar days with a stored value. */
    @Query("SELECT COUNT(*) FROM daily_steps")
    abstract suspend fun count(): Int
}
