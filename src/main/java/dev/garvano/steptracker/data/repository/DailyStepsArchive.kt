/*
 * Stores one step total per calendar day through the database DAO, converting LocalDate to epoch
 * days and clamping counts on write and on read.
 */
package dev.garvano.steptracker.data.repository

import android.content.Context
import dev.garvano.steptracker.data.local.DailyStepsDao
import dev.garvano.steptracker.data.local.DailyStepsEntity
import dev.garvano.steptracker.data.local.MainichiWalkDatabase
import java.time.Instant
import java.time.LocalDate

class DailyStepsArchive(context: Context) {
    private val dao: DailyStepsDao =
        MainichiWalkDatabase.get(context.applicationContext).dailyStepsDao()

    /**
     * Negative step counts are stored as 0; the Boolean returned is whatever the DAO's
     * saveIfHigher reports.
     */
    suspend fun saveIfHigher(
        date: LocalDate,
        steps: Long,
        source: String,
        partial: Boolean,
        now: Instant = Instant.now(),
    ): Boolean = dao.saveIfHigher(
        DailyStepsEntity(
            epochDay = date.toEpochDay(),
            steps = steps.coerceAtLeast(0L),
            source = source,
            partial = partial,
            updatedAtEpochMillis = now.toEpochMilli(),
        ),
    )

    suspend fun between(start: LocalDate, endExclusive: LocalDate): Map<LocalDate, Int> {
        // An empty or reversed range, such as start equal to endExclusive, returns no entries
        // without querying the DAO.
        if (!start.isBefore(endExclusive)) return emptyMap()
        // Counts above Int.MAX_VALUE, e.g. 3_000_000_000, become 2147483647; if two rows share a
        // day, associate keeps the later one.
        return dao
            .between(start.toEpochDay(), endExclusive.toEpochDay())
            .associate { entity ->
                LocalDate.ofEpochDay(entity.epochDay) to
                    entity.steps.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            }
    }

    suspend fun firstDay(): LocalDate? = dao.firstEpochDay()?.let(LocalDate::ofEpochDay)

    suspend fun summary(): Summary = Summary(
        days = dao.count(),
        first = dao.firstEpochDay()?.let(LocalDate::ofEpochDay),
        last = dao.lastEpochDay()?.let(LocalDate::ofEpochDay),
    )

    data class Summary(
        val days: Int,
        val first: LocalDate?,
        val last: LocalDate?,
    )
}
