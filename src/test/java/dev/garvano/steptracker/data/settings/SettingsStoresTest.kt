/*
 * Checks the four settings stores against their defaults, their clamping and rejection rules, and
 * read-back after writes. Each test builds a fresh store on the Robolectric application context
 * and calls its suspend methods inside runBlocking. AppSettingsStore is read through flows, where
 * first() takes the current value. The weight and notification stores are read with load(). The
 * weight test depends on its write order, because each later assertion sees the combined effect of
 * every setter before it.
 */
package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.garvano.steptracker.core.reminder.ReminderRule
import dev.garvano.steptracker.core.steps.DistanceUnit
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoresTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun appSettingsClampTheGoal() = runBlocking {
        val store = AppSettingsStore(context)
        // With nothing written, the goal reads as 8,000.
        assertEquals(8_000, store.goalSteps.first())
        // Each goal is written and then read back at once. 500 is raised to the 1,000 floor,
        // 60,000 is lowered to the 50,000 ceiling, and 12,000 is in range and kept.
        val goals = listOf(500, 60_000, 12_000).map { store.setGoalSteps(it); store.goalSteps.first() }
        assertEquals(listOf(1_000, 50_000, 12_000), goals)
        store.setDistanceUnit(DistanceUnit.Mile)
        store.setThemeName("dark")
        store.dismissActivityHint()
        assertEquals(listOf(DistanceUnit.Mile, "dark", true), listOf(store.distanceUnit.first(), store.themeName.first(), store.activityHintDismissed.first()))
    }

    @Test
    fun weightSettingsDefaultsAndRules() = runBlocking {
        val store = WeightSettingsStore(context)
        // A store with nothing written loads as this all-default value.
        assertEquals(
            WeightSettings(true, true, 165.0, 60.0, EnergyWeightSource.LATEST_RECORD, false, 0.7, 0.0, false, false, false),
            store.load(),
        )
        store.setHeightCm(172.0)
        // NaN is ignored, so the 172.0 written just before stays, and a stored height counts as
        // entered body metrics.
        store.setHeightCm(Double.NaN)
        assertEquals(listOf(172.0, true), store.load().let { listOf(it.heightCm, it.bodyMetricsEntered) })
        // A height of 0.0 clears the entry. The assertion below expects the 165.0 default again,
        // with bodyMetricsEntered false.
        store.setHeightCm(0.0)
        store.setStrideMeters(0.8)
        // A negative stride is ignored, and so is the negative goal two lines down, so 0.8 and
        // 65.0 survive.
        store.setStrideMeters(-1.0)
        store.setWeightGoalKg(65.0)
        store.setWeightGoalKg(-1.0)
        store.setEnergyWeightSource(EnergyWeightSource.FIXED)
        // The decline is recorded first, and switching writes off afterwards leaves it set to
        // true.
        store.setWritePermissionDeclined(true)
        store.setWriteToHealthConnect(false)
        val off = store.load()
        assertEquals(listOf(165.0, false, 0.8, 65.0, EnergyWeightSource.FIXED, false, true),
            listOf(off.heightCm, off.bodyMetricsEntered, off.strideMeters, off.weightGoalKg, off.energyWeightSource, off.writeToHealthConnect, off.writePermissionDeclined))
        // Turning writes back on clears the decline.
        store.setWriteToHealthConnect(true)
        assertEquals(false, store.load().writePermissionDeclined)
    }

    @Test
    fun notificationSettingsReadBack() = runBlocking {
        val store = NotificationSettingsStore(context)
        // Before any write, load equals a default-constructed NotificationSettings.
        assertEquals(NotificationSettings(), store.load())
        val rules = listOf(ReminderRule("a", 570, setOf(2, 6), 90))
        store.setReminderRules(rules)
        store.setReminderEnabled(true)
        store.setWeightReminderMinutes(480)
        // Only the rules, the enabled flag and the 480 weight reminder time were written; the
        // remaining positions keep their defaults.
        assertEquals(NotificationSettings(true, true, rules, false, 480), store.load())
        val day = LocalDate.of(2024, 5, 15)
        store.setLastGoalNotifiedDay(day)
        store.setPendingStepReminderAt(day.atTime(19, 0))
        assertEquals(listOf<Any?>(day, day.atTime(19, 0)), listOf(store.lastGoalNotifiedDay(), store.pendingStepReminderAt()))
        // Writing null clears the stored time instead of keeping the old one.
        store.setPendingStepReminderAt(null)
        assertEquals(null, store.pendingStepReminderAt())
    }

    @Test
    fun reviewPromptCountsOpenDays() = runBlocking {
        val store = ReviewPromptStore(context)
        val day = LocalDate.of(2024, 5, 1)
        val now = Instant.parse("2024-05-20T00:00:00Z")
        (0L..8L).forEach { store.recordAppOpen(day.plusDays(it)); store.recordAppOpen(day.plusDays(it)) }
        assertEquals(false, store.isEligible(now))
        // A tenth distinct day crosses the threshold.
        store.recordAppOpen(day.plusDays(9))
        assertEquals(true, store.isEligible(now))
        store.markAsked(now)
        // After asking, the prompt stays closed for 119 days and reopens at exactly 120 days.
        assertEquals(listOf(false, true), listOf(store.isEligible(now.plus(Duration.ofDays(119))), store.isEligible(now.plus(Duration.ofDays(120)))))
        store.markOpenedWriteReview()
        // After the review page has been opened, the prompt is still closed 200 days on, well past
        // the 120-day wait.
        assertEquals(false, store.isEligible(now.plus(Duration.ofDays(200))))
    }
}
