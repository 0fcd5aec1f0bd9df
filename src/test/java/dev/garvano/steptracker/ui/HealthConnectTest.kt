/*
 * Runs MainActivity under Compose UI tests against HealthConnectHost.service, which holds records
 * inserted under another package name. It covers steps and activity tiles, writing and deleting a
 * manual weight, importing weights with history, and requests for background and history reads.
 * Each test calls restart, which grants permissions, may save a step mode, clears the database,
 * inserts the records and recreates the activity. answerPrompt waits for a new permission request
 * on the shadow activity and feeds a result back through onRequestPermissionsResult. Clicks go
 * through the semantics OnClick action, and waits poll the semantics tree for up to 10 seconds.
 */
package dev.garvano.steptracker.ui

import android.content.pm.PackageManager
import android.os.Process
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.healthconnect.HealthConnectWeightDataSource
import dev.garvano.steptracker.data.healthconnect.HealthWeightSample
import dev.garvano.steptracker.data.local.MainichiWalkDatabase
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import dev.garvano.steptracker.host.HealthConnectHost
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** The Health Connect jobs, on the Health Connect service stand-in holding other apps' records. */
@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now()
    /**
     * Captured once per test instance, so every record time below is relative to the same instant.
     */
    private val now = Instant.now()
    // The last minute, or the day so far when it is younger.
    private val lastMinute = maxOf(now.minusSeconds(60), today.atStartOfDay(zone).toInstant())
    private val offset = zone.rules.getOffset(now)

    /**
     * Polls until some node has the text, failing after 10,000 ms. Substring matching lets a
     * longer label match.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks through the node's action, so a layout still settling cannot move the target. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    private fun grant(vararg permissions: String) = permissions.forEach {
        app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle())
    }

    /** Starts the app again with [permissions] granted, [mode] chosen and [records] from a watch. */
    private fun restart(vararg permissions: String, mode: StepMode? = null, records: List<Record> = emptyList()) {
        grant(*permissions)
        // A mode is saved only when one is given; otherwise the stored mode stays.
        mode?.let { runBlocking { StepModePreferenceStore(app).save(it) } }
        // The database outlives a test in this process, so each test starts without weights.
        val database = MainichiWalkDatabase.get(app)
        runBlocking { withContext(Dispatchers.IO) { database.clearAllTables() } }
        // The records go in under a separate package name, so the app sees them as another app's
        // data.
        HealthConnectHost.service.insertAs("com.example.watch", *records.toTypedArray())
        // Recreating the activity makes the app start over and read the new permissions, mode and
        // records.
        rule.activityRule.scenario.recreate()
    }

    /**
     * The request answered last. answerPrompt compares by identity so it waits for a fresh request
     * instead of answering the same one twice.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null

    /** Answers the next permission prompt, granting [granted]; returns what it asked for. */
    private fun answerPrompt(vararg granted: String): Set<String> {
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission.let { it != null && it !== answered } }
        val request = shadowOf(rule.activity).lastRequestedPermission.also { answered = it }
        // Grants in the package manager before reporting the result, so any check the activity
        // makes on the result already sees the grant.
        grant(*granted)
        // Maps each requested permission, in request order, to GRANTED if it is listed in granted
        // and DENIED otherwise.
        val results = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
        }
        // Returns the whole requested set, so callers can assert exactly what the prompt asked
        // for.
        return request.requestedPermissions.toSet()
    }

    /**
     * By default a record spans 1,800 seconds (30 minutes) from start, with the same zone offset
     * at both ends.
     */
    private fun steps(count: Long, start: Instant, end: Instant = start.plusSeconds(1_800)) =
        StepsRecord(start, offset, end, offset, count, Metadata.manualEntry())

    @Test
    fun healthConnectModeShowsTodayAndTheWeekFromAnotherAppsSteps() {
        restart(
            HealthConnectStepDataSource.readStepsPermission,
            mode = StepMode.HealthConnect,
            records = listOf(
                steps(3_000, lastMinute, now),
                // The same weekday a week ago falls in the previous Sunday-to-Saturday week.
                steps(4_500, today.minusDays(7).atTime(12, 0).atZone(zone).toInstant()),
            ),
        )
        // 3,000 steps against the default 8,000 goal leaves 5,000; the week-old 4,500 is not
        // counted today.
        waitForText("目標まであと 5,000 歩", substring = true)

        // Requiring a click action selects the tab and not other text with the same label.
        rule.onNode(hasText("記録") and hasClickAction()).tap()
        waitForText("前回 4,500 歩")
        rule.onNodeWithText("合計").assertExists()
        // This week's 3,000 must appear at least once.
        assertTrue(rule.onAllNodesWithText("3,000 歩").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun homeTilesShowHealthConnectDistanceCaloriesAndFloorsOnceGranted() {
        restart(
            HealthConnectStepDataSource.readStepsPermission,
            mode = StepMode.HealthConnect,
            records = listOf(
                steps(2_000, lastMinute, now),
                DistanceRecord(lastMinute, offset, now, offset, Length.meters(1_850.0), Metadata.manualEntry()),
                ActiveCaloriesBurnedRecord(lastMinute, offset, now, offset, Energy.kilocalories(95.0), Metadata.manualEntry()),
                FloorsClimbedRecord(lastMinute, offset, now, offset, 6.0, Metadata.manualEntry()),
            ),
        )
        // 2,000 of 8,000 leaves 6,000, which shows the steps record was read before the extra
        // tiles are enabled.
        waitForText("目標まであと 6,000 歩", substring = true)
        rule.onNodeWithText("Health Connect のデータを追加表示する").tap()
        val activity = HealthConnectStepDataSource.activityPermissions
        // The prompt must ask for exactly the activity permissions, and all of them are granted.
        assertEquals(activity, answerPrompt(*activity.toTypedArray()))

        waitForText("消費(実測)")
        // The floors' unit shows only beside a reading.
        listOf("1.85", "95", "階").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun aManualWeightIsWrittenToHealthConnectAfterTheGrantAndDeletedThere() {
        restart(HealthConnectWeightDataSource.readWeightPermission)
        // Reads back from Health Connect the daily weight samples from today up to tomorrow.
        val written = { runBlocking { HealthConnectWeightDataSource(app).dailyWeights(today, today.plusDays(1)) } }

        rule.onNode(hasText("記録") and hasClickAction()).tap()
        rule.onNodeWithText("記録する").tap()
        // The form's only text field receives the value 65.4.
        rule.onNode(hasSetTextAction()).performTextReplacement("65.4")
        rule.onNodeWithText("保存").tap()
        // Writing is on by default; its permission is asked for with the first entry.
        assertEquals(setOf(HealthConnectWeightDataSource.writeWeightPermission), answerPrompt(HealthConnectWeightDataSource.writeWeightPermission))
        // Waits until Health Connect holds exactly one sample, today's 65.4.
        rule.waitUntil(10_000) { written() == listOf(HealthWeightSample(today, 65.4)) }

        // onLast picks the last match, since 65.4 kg may appear in more than one place on the
        // screen.
        rule.onAllNodesWithText("65.4 kg").onLast().tap()
        rule.onNodeWithText("この記録を削除").tap()
        // Deleting the entry in the app must also remove it from Health Connect.
        rule.waitUntil(10_000) { written() == emptyList<HealthWeightSample>() }
    }

    @Test
    fun weightsFromHealthConnectAreImportedWithTheirHistoryAfterThePermissionsAreAsked() {
        // Three readings at 07:00 local time, taken 1, 3 and 45 days ago.
        val scale = listOf(1L to 64.2, 3L to 64.8, 45L to 66.1).map { (daysAgo, kg) ->
            WeightRecord(today.minusDays(daysAgo).atTime(7, 0).atZone(zone).toInstant(), offset, Mass.kilograms(kg), Metadata.manualEntry())
        }
        // No permission is granted, so the import must ask for them itself.
        restart(records = scale)

        rule.onNode(hasText("記録") and hasClickAction()).tap()
        waitForText("Health Connect から取り込む")
        rule.onNodeWithText("Health Connect から取り込む").tap()
        // Weight read and history read are expected together in a single prompt.
        val asked = setOf(HealthConnectWeightDataSource.readWeightPermission, HealthConnectStepDataSource.readHistoryPermission)
        assertEquals(asked, answerPrompt(*asked.toTypedArray()))

        // With history access the 45-day-old weight comes too.
        waitForText("Health Connectから3日分の体重を取り込みました。")
        // One merged node carries both the source label and the newest reading, 64.2 from one day
        // ago.
        rule.onNode(hasText("Health Connect") and hasText("64.2 kg")).assertExists()
    }

    @Test
    fun settingsAskForBackgroundReadInHealthConnectModeUntilItIsGranted() {
        // Steps read is granted but background read is not, so Settings offers the button.
        restart(HealthConnectStepDataSource.readStepsPermission, mode = StepMode.HealthConnect)
        rule.onNodeWithContentDescription("設定").tap()
        val button = "アプリを閉じているときの読み取りを許可する"
        waitForText(button)
        // Scrolls first, because the button may lie below the visible part of the settings list.
        rule.onNodeWithText(button).performScrollTo().tap()
        val background = HealthConnectStepDataSource.readBackgroundPermission
        assertEquals(setOf(background), answerPrompt(background))
        // Once background read is granted, the button goes away.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(button).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun choosingHealthConnectModeAsksForHistorySoOlderDaysReachHomeAndTheYear() {
        // Saves Fast mode without recording a choice before restart, so Health Connect mode is
        // picked in the app itself.
        runBlocking { StepModePreferenceStore(app).save(StepMode.Fast, didChooseMode = false) }
        val older = today.minusDays(40)
        // One 5,432-step record 40 days back, which the test expects to appear only after history
        // read is granted.
        restart(records = listOf(steps(5_432, older.atTime(12, 0).atZone(zone).toInstant())))
        rule.onNodeWithText("Health Connect モード").tap()
        // The first prompt may ask for more than steps read, so the test checks membership rather
        // than equality.
        assertTrue(HealthConnectStepDataSource.readStepsPermission in answerPrompt(HealthConnectStepDataSource.readStepsPermission))
        val history = HealthConnectStepDataSource.readHistoryPermission
        // History read comes in a second, separate prompt on its own.
        assertEquals(setOf(history), answerPrompt(history))

        // The heatmap shows the 40-day-old day, and counts a day without records as 0, not unreadable.
        val cell = { date: LocalDate, text: String -> "${date.monthValue}月${date.dayOfMonth}日 $text" }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(cell(older, "5432 歩")).fetchSemanticsNodes().isNotEmpty() }
        // A day 45 back has no records and must read as no step record.
        rule.onNodeWithContentDescription(cell(today.minusDays(45), "歩数の記録なし")).assertExists()

        rule.onNode(hasText("記録") and hasClickAction()).tap()
        rule.onNode(hasText("年") and hasClickAction()).tap()
        // When 40 days back falls in the previous year, ‹ steps the year view back one year first.
        if (older.year < today.year) rule.onNodeWithText("‹").tap()
        waitForText("${older.year}年")
        // The year's total.
        waitForText("5,432 歩")
    }
}
