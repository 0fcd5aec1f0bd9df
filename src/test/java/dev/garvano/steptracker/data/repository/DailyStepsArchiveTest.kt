/*
 * Tests the local daily-steps archive and the SavedDailySteps helpers that combine it with Health
 * Connect data. saveIfHigher keeps the highest count per day, and between reads a half-open date
 * range. merge fills only the days Health Connect did not record. backfillDays and
 * finishedDayTotal decide which past days to save and with what total.
 */
package dev.garvano.steptracker.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.garvano.steptracker.core.steps.DailySteps
import dev.garvano.steptracker.core.steps.SavedDailySteps
import dev.garvano.steptracker.core.steps.StepRecordStart
import dev.garvano.steptracker.data.local.MainichiWalkDatabase
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyStepsArchiveTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val today = LocalDate.of(2024, 5, 15)

    @Test
    fun savesOnlyHigherCountsAndFillsDaysHealthConnectLacks() = runBlocking {
        // Clears the database on the IO dispatcher so rows from earlier tests don't affect the
        // results.
        withContext(Dispatchers.IO) { MainichiWalkDatabase.get(context).clearAllTables() }
        val archive = DailyStepsArchive(context)
        val d3 = today.minusDays(3)
        val d2 = today.minusDays(2)
        // An equal or lower count is refused even from another source, a higher partial count
        // replaces a full one, and a negative count is accepted; it reads back as 0.
        assertEquals(
            listOf(true, false, false, true, true, true),
            listOf(
                archive.saveIfHigher(d3, 4_000, "fast_mode", partial = false),
                archive.saveIfHigher(d3, 4_000, "recording", partial = false),
                archive.saveIfHigher(d3, 3_000, "recording", partial = false),
                archive.saveIfHigher(d3, 5_000, "recording", partial = true),
                archive.saveIfHigher(d2, -5, "recording", partial = false),
                archive.saveIfHigher(today, 7_000, "fast_mode", partial = true),
            ),
        )
        // Half-open: today is not read back.
        val saved = archive.between(d3, today)
        assertEquals(mapOf(d3 to 5_000, d2 to 0), saved)
        // Three days are saved, from d-3 through today.
        assertEquals(DailyStepsArchive.Summary(3, d3, today), archive.summary())

        // Health Connect recorded d-2 and today; d-3 and d-1 have no records there.
        val healthConnect = listOf(DailySteps(d3, null), DailySteps(d2, 1_200), DailySteps(today.minusDays(1), null), DailySteps(today, 800))
        val recorded = setOf(d2, today)
        // Saved counts fill only days Health Connect did not record: d-3 takes 5,000, d-1 stays
        // null with nothing saved, and recorded days keep Health Connect's values.
        assertEquals(
            listOf(DailySteps(d3, 5_000), DailySteps(d2, 1_200), DailySteps(today.minusDays(1), null), DailySteps(today, 800)),
            SavedDailySteps.merge(healthConnect, recorded, saved, today),
        )
        // The all-time total gains only the one unrecorded saved day, 5,000; d-2 is recorded, so
        // it is not added.
        assertEquals(SavedDailySteps.AllTimeAddition(1, 5_000), SavedDailySteps.allTimeAddition(saved, recorded, today))
        val firstSaved = archive.firstDay()
        // The earlier of the two starts wins, including over NoRecords.
        assertEquals(StepRecordStart.Since(d3), SavedDailySteps.recordStart(StepRecordStart.Since(today.minusDays(1)), firstSaved))
        assertEquals(StepRecordStart.Since(d3), SavedDailySteps.recordStart(StepRecordStart.NoRecords, firstSaved))
        // An unknown Health Connect start stays unknown.
        assertEquals(StepRecordStart.Unknown, SavedDailySteps.recordStart(StepRecordStart.Unknown, firstSaved))
    }

    @Test
    fun backfillDaysAndFinishedDayTotal() {
        // Backfill covers at most the ten days before today, oldest first, and includes the given
        // day when it is nearer; null gives no days.
        assertEquals((10L downTo 1L).map { today.minusDays(it) }, SavedDailySteps.backfillDays(today, today.minusDays(30)))
        assertEquals(listOf(today.minusDays(2), today.minusDays(1)), SavedDailySteps.backfillDays(today, today.minusDays(2)))
        assertEquals(emptyList<LocalDate>(), SavedDailySteps.backfillDays(today, null))
        // The larger of lastDisplayed and base plus recorded wins: 900 beats 600, 1,300 beats 900,
        // and with null recorded the base 500 beats 0.
        assertEquals(listOf(900L, 1_300L, 500L), listOf(
            SavedDailySteps.finishedDayTotal(lastDisplayed = 900, baseSteps = 500, recordedAfterBoundary = 100),
            SavedDailySteps.finishedDayTotal(lastDisplayed = 900, baseSteps = 500, recordedAfterBoundary = 800),
            SavedDailySteps.finishedDayTotal(lastDisplayed = 0, baseSteps = 500, recordedAfterBoundary = null),
        ))
    }
}
