/*
 * Checks WeightRepository's manual entries against a cleared local database. Invalid weights and
 * future dates are refused. Valid saves are kept locally while the Health Connect write permission
 * is missing, and a second save for a day replaces the first. delete reports whether anything was
 * removed, and entries and observeEntries return the same date-ordered list.
 */
package dev.garvano.steptracker.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.garvano.steptracker.core.weight.WeightEntry
import dev.garvano.steptracker.data.local.MainichiWalkDatabase
import dev.garvano.steptracker.data.repository.WeightRepository.DeleteWeightResult
import dev.garvano.steptracker.data.repository.WeightRepository.HealthConnectWriteReason
import dev.garvano.steptracker.data.repository.WeightRepository.SaveWeightResult
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeightRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun manualEntriesAreValidatedStoredReplacedAndDeleted() = runBlocking {
        withContext(Dispatchers.IO) { MainichiWalkDatabase.get(context).clearAllTables() }
        val repository = WeightRepository(context)
        // Yesterday, so the entry is not in the future.
        val day = LocalDate.now().minusDays(1)
        // Under 20, over 300, NaN and tomorrow all give Invalid; distinct reduces them to one
        // element.
        assertEquals(
            listOf(SaveWeightResult.Invalid),
            listOf(repository.saveManual(day, 19.9), repository.saveManual(day, 300.1), repository.saveManual(day, Double.NaN),
                repository.saveManual(LocalDate.now().plusDays(1), 70.0)).distinct(),
        )
        // The Health Connect write permission is not granted here, so entries are kept locally only.
        val localOnly = SaveWeightResult.SavedLocalOnly(HealthConnectWriteReason.PermissionRequired)
        assertEquals(localOnly, repository.saveManual(day, 70.5))
        assertEquals(localOnly, repository.saveManual(day, 71.0))
        // Exactly 20 kg is accepted.
        assertEquals(localOnly, repository.saveManual(day.minusDays(2), 20.0))
        val both = listOf(WeightEntry(day.minusDays(2), 20.0), WeightEntry(day, 71.0))
        // The list is oldest first, and the day holds only the later 71.0.
        assertEquals(both, repository.entries())
        assertEquals(both, repository.observeEntries().first())

        assertEquals(DeleteWeightResult.DeletedLocal, repository.delete(day))
        // A second delete of the same day finds nothing.
        assertEquals(DeleteWeightResult.NotFound, repository.delete(day))
        assertEquals(both.take(1), repository.entries())
        assertEquals(WeightRepository.MergeWeightResult.PermissionRequired, repository.mergeFromHealthConnect(day, day.plusDays(1)))
    }
}
