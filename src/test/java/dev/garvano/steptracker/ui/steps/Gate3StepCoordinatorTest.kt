/*
 * Exercises MainActivity's step sources end to end. Fast mode counts a Robolectric step-counter
 * sensor, and Health Connect mode reads steps inserted for today plus days saved in the app's Room
 * archive. restart puts each test on a known footing: it grants permissions, stores the mode or
 * leaves it unchosen, clears the fast-mode session and every Room table, and writes archived days
 * and Health Connect steps. Only then does it recreate the activity, so the app reads all of it.
 * Expected texts are computed from these inputs against an 8,000-step goal, and dates are
 * formatted with Locale.JAPAN so they match the app's labels.
 */
package dev.garvano.steptracker.ui.steps

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Process
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.local.MainichiWalkDatabase
import dev.garvano.steptracker.data.repository.DailyStepsArchive
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.settings.FastModeStateStore
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import dev.garvano.steptracker.insertStepsToday
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class Gate3StepCoordinatorTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application
    /**
     * A getter, so it reads the SensorManager of the current activity after each recreate.
     */
    private val sensors get() = shadowOf(rule.activity.getSystemService(SensorManager::class.java))
    /**
     * One sensor instance is shared by restart and walk, so sent events reach the listeners
     * registered for it.
     */
    private val stepCounter = SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build()
    private val today = LocalDate.now()
    /**
     * DayOfWeek runs from Monday 1 to Sunday 7, so mod 7 makes Sunday 0 and weekStart the latest
     * Sunday on or before today. On a Wednesday (3) it is three days back.
     */
    private val weekStart = today.minusDays(today.dayOfWeek.value % 7L)

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A step-counter event carries a cumulative count. The app's steps are the difference from the
     * first reading it sees, so only differences between walk calls matter.
     */
    private fun walk(raw: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, floatArrayOf(raw)).build())

    /**
     * Locale.JAPAN makes the E pattern produce the Japanese weekday, as in the app's date labels.
     */
    private fun day(date: LocalDate, pattern: String) = date.format(DateTimeFormatter.ofPattern(pattern, Locale.JAPAN))

    /**
     * Starts the app again on a device with a step counter, [permissions] granted, [mode] chosen (none
     * when null), [archived] days in the app's Room archive and [healthConnectToday] steps another app
     * wrote to Health Connect today.
     */
    private fun restart(vararg permissions: String, mode: StepMode? = null, archived: Map<LocalDate, Long> = emptyMap(), healthConnectToday: Long = 0) {
        // Captures the application once, before recreate replaces the activity.
        val app = app
        // checkSelfPermission reads the first grant, the Health Connect host the package's flags.
        shadowOf(app).grantPermissions(*permissions)
        permissions.forEach { app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle()) }
        sensors.addSensor(stepCounter)
        runBlocking {
            // The stores outlive a test in this process, so each test starts from its own state.
            StepModePreferenceStore(app).save(mode ?: StepMode.Fast, didChooseMode = mode != null)
            FastModeStateStore(app).clearSession()
            // Room rejects database work on the main thread by default, so the tables are cleared
            // on Dispatchers.IO.
            withContext(Dispatchers.IO) { MainichiWalkDatabase.get(app).clearAllTables() }
            archived.forEach { (date, steps) -> DailyStepsArchive(app).saveIfHigher(date, steps, "fast_mode", partial = false) }
        }
        // Zero skips the insert, so fast-mode tests leave Health Connect empty.
        if (healthConnectToday > 0) insertStepsToday(healthConnectToday)
        rule.activityRule.scenario.recreate()
    }

    /** Health Connect mode with 4,000 steps today and four archived days, three of them over the goal. */
    private fun restartWithArchivedDays() = restart(
        HealthConnectStepDataSource.readStepsPermission,
        mode = StepMode.HealthConnect,
        archived = mapOf(1L to 9_000L, 2L to 12_000L, 3L to 8_500L, 40L to 5_000L).mapKeys { today.minusDays(it.key) },
        healthConnectToday = 4_000,
    )

    @Test
    fun firstRunOffersTheModeChoiceAndFastModeCountsSensorStepsAfterTheGrant() {
        // Nothing is granted and no mode is chosen, so the mode-choice card shows.
        restart()
        rule.onNodeWithText("「今日の歩数」の更新頻度を速くしますか?").assertExists()
        rule.onNodeWithText("高速モード").performClick()

        // The activity-recognition prompt; fast mode begins once it is granted.
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        // The shadow records the last permission request. The test answers it itself by granting
        // the permission and calling onRequestPermissionsResult, as the system would.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.waitUntil(10_000) { sensors.listeners.isNotEmpty() }

        // The first sample sets the counter's baseline; 600 steps follow.
        walk(10_000f)
        walk(10_600f)
        waitForText("目標まであと 7,400 歩", substring = true)
        rule.onNodeWithText("600").assertExists()
        // 600 of 8,000 is 7.5 percent, shown as 7%.
        rule.onNodeWithText("目標の 7%").assertExists()
        // The session started during the day, so the count is labelled as partial.
        rule.onNodeWithText("今日の途中からの歩数です").assertExists()
    }

    @Test
    fun homeShowsTilesChartsAndRecordsWithArchivedDays() {
        restartWithArchivedDays()
        // The 8,000 goal minus Health Connect's 4,000 steps today.
        waitForText("目標まであと 4,000 歩", substring = true)
        // Today's 4,000 steps are about 36 minutes of walking.
        rule.onNodeWithText("36").assertExists()
        listOf("今日の推移", "直近 7 日", "この 3 か月").forEach { rule.onNodeWithText(it).assertExists() }
        // Three archived days over the goal before today, the best day and the last 7 days' total.
        rule.onNodeWithText("3 日").performScrollTo()
        rule.onNodeWithText("12,000").assertExists()
        // The best day, 12,000 steps, is two days ago.
        rule.onNodeWithText(day(today.minusDays(2), "yyyy年M月d日")).assertExists()
        // The month's total may equal the week's.
        waitForText("33,500 歩")
        // The lifetime total adds the archived days to Health Connect's, counted from the first one.
        rule.onNodeWithText("38,500 歩").assertExists()
        // Adding the 5,000 from 40 days back gives 38,500 in total. The label names the month of
        // that earliest day.
        rule.onNodeWithText("累計(${day(today.minusDays(40), "yyyy年M月")}から)").assertExists()
    }

    @Test
    fun dayDetailShowsArchivedDaysAndMovesBetweenDaysUpToToday() {
        restartWithArchivedDays()
        waitForText("目標まであと 4,000 歩", substring = true)
        // Tapping today's date label opens the day detail.
        rule.onNodeWithText(day(today, "M月d日(E)")).performClick()
        waitForText(day(today, "今日(M月d日)"))
        waitForText("4,000")

        rule.onNodeWithContentDescription("前の日").performClick()
        waitForText(day(today.minusDays(1), "M月d日(E)"))
        waitForText("9,000")
        // Yesterday's 9,000 meets the 8,000 goal, so the achieved line shows.
        rule.onNodeWithText("目標 8,000 歩を達成").assertExists()
        rule.onNodeWithContentDescription("前の日").performClick()
        waitForText("12,000")

        rule.onNodeWithContentDescription("次の日").performClick()
        // Two steps forward from two days back return to today. The next button is then disabled,
        // since no later day is shown.
        rule.onNodeWithContentDescription("次の日").performClick()
        waitForText(day(today, "今日(M月d日)"))
        rule.onNodeWithContentDescription("次の日").assertIsNotEnabled()
    }

    @Test
    fun historyMovesBetweenWeeksAndShowsTheMonthWithItsSummary() {
        // Keys count back from weekStart. Days 3 and 2 before it fall in the previous
        // Sunday-to-Saturday week; day 10 falls in the week before that.
        val archived = mapOf(3L to 10_000L, 2L to 6_000L, 10L to 4_000L).mapKeys { weekStart.minusDays(it.key) }
        restart(HealthConnectStepDataSource.readStepsPermission, mode = StepMode.HealthConnect, archived = archived, healthConnectToday = 2_000)
        // The 8,000 goal minus today's 2,000.
        waitForText("目標まであと 6,000 歩", substring = true)
        rule.onNode(hasText("記録") and hasClickAction()).performClick()
        // This week holds only today's steps; the week before holds two archived days.
        waitForText("前回 16,000 歩")
        waitForText("2,000 歩")
        // This week's 2,000 against last week's 16,000 is 12.5 percent, a change of -87.5 percent
        // shown as -87%.
        rule.onNodeWithText("-87%").assertExists()
        // The current week is the latest one, so the forward arrow is disabled.
        rule.onNodeWithText("›").assertIsNotEnabled()

        rule.onNodeWithText("‹").performClick()
        // The header for the previous week spans weekStart minus 7 to weekStart minus 1.
        waitForText("${day(weekStart.minusDays(7), "M月d日")}〜${day(weekStart.minusDays(1), "M月d日")}")
        // The week before that holds only the 4,000-step day.
        waitForText("前回 4,000 歩")
        rule.onNodeWithText("16,000 歩").assertExists()
        rule.onNodeWithText("${day(weekStart.minusDays(3), "M月d日")} ・ 10,000 歩").assertExists()

        rule.onNodeWithText("›").performClick()
        waitForText("前回 16,000 歩")
        rule.onNode(hasText("月") and hasClickAction()).performClick()
        waitForText(day(today, "yyyy年M月"))
        // Only archived days in today's month count. When weekStart is early in the month some of
        // them fall in the previous month, so the total is computed rather than fixed.
        val monthTotal = 2_000L + archived.filterKeys { it.withDayOfMonth(1) == today.withDayOfMonth(1) }.values.sum()
        waitForText(String.format(Locale.JAPAN, "%,d 歩", monthTotal))
    }

    @Test
    fun theModeChoiceAndTheSessionAreReadBackAfterARestartAndLeavingArchivesTheDay() {
        // Activity recognition is granted up front, so choosing fast mode starts listening without
        // a prompt.
        restart(Manifest.permission.ACTIVITY_RECOGNITION)
        rule.onNodeWithText("高速モード").performClick()
        rule.waitUntil(10_000) { sensors.listeners.isNotEmpty() }
        walk(5_000f)
        // 500 steps from the baseline, leaving 7,500.
        walk(5_500f)
        waitForText("目標まであと 7,500 歩", substring = true)

        rule.activityRule.scenario.recreate()
        // The session and the chosen mode survive the recreate, so the count stays and the choice
        // is not offered again.
        waitForText("目標まであと 7,500 歩", substring = true)
        rule.onNodeWithText("「今日の歩数」の更新頻度を速くしますか?").assertDoesNotExist()

        // Switching to Health Connect (its prompt denied) leaves fast mode, archiving today's steps.
        rule.onNodeWithContentDescription("設定").performClick()
        rule.onNodeWithText("Health Connect モード").performScrollTo().performClick()
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            // Answers every requested permission as denied.
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        // Leaving fast mode writes today's 500 session steps to the archive. The mode still
        // becomes Health Connect despite the denial.
        rule.waitUntil(10_000) { runBlocking { DailyStepsArchive(app).between(today, today.plusDays(1)) } == mapOf(today to 500) }
        assertEquals(StepMode.HealthConnect, runBlocking { StepModePreferenceStore(app).load() }.mode)
    }
}
