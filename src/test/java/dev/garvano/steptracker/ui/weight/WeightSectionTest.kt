/*
 * UI tests for the weight records section reached from the 記録 tab. record opens the entry editor
 * and, for a day other than today, picks the date in the date picker. It then types the weight,
 * saves, and waits for the value's "kg" row. The first test builds on record to edit, delete and
 * refuse an empty value. The second seeds WeightRepository directly and toggles the forecast
 * between the settings screen and the section.
 */
package dev.garvano.steptracker.ui.weight

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.data.repository.WeightRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeightSectionTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val today = LocalDate.now()
    private val yesterday = today.minusDays(1)
    /**
     * Limits matches to nodes inside a dialog, so the editor's date text is not confused with the
     * same text elsewhere on the page.
     */
    private val inDialog = hasAnyAncestor(isDialog())
    /**
     * Requires the button role, keeping out clickable nodes with the same text that are not
     * buttons.
     */
    private val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    private fun openWeights() = rule.onNode(hasText("記録") and hasClickAction()).performClick()

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Opens the editor on a new entry (「記録する」 with no records, 「＋記録」 after). */
    private fun openNew() = rule.onNode((hasText("記録する") or hasText("記録")) and button).performScrollTo().performClick()

    /**
     * Also requires a click action, so the summary that shows the same value without one is
     * skipped.
     */
    private fun row(kg: String) = rule.onNode(hasText(kg) and hasClickAction()).performScrollTo().performClick()

    private fun record(date: LocalDate, kg: String) {
        openNew()
        if (date != today) {
            // Clicking the editor's date opens the picker.
            rule.onNode(hasText(weightDayText(today)) and inDialog).performClick()
            // The picker opens on today's month, so an earlier month needs one step back.
            // Yesterday needs it when today is the 1st.
            if (date.month != today.month) rule.onNodeWithContentDescription("Change to previous month").performClick()
            // Picker days are matched by a label containing " d, yyyy". hasClickAction keeps out
            // other text that contains it.
            rule.onNode(hasText(" ${date.dayOfMonth}, ${date.year}", substring = true) and hasClickAction()).performClick()
            rule.onNodeWithText("OK").performClick()
        }
        rule.onNode(hasSetTextAction()).performTextReplacement(kg)
        rule.onNodeWithText("保存").performClick()
        // A row with the value followed by " kg" confirms the save.
        waitFor("$kg kg")
    }

    @Test
    fun recordEditDeleteAndEmptyValueRefused() {
        openWeights()
        record(today, "63.2")
        record(yesterday, "64.8")

        // Edit yesterday's entry.
        row("64.8 kg")
        rule.onNode(hasSetTextAction()).performTextReplacement("65.1")
        rule.onNodeWithText("保存").performClick()
        waitFor("65.1 kg")
        // Editing replaces the old value instead of adding a second row.
        waitFor("64.8 kg", present = false)

        // Delete today's entry (its row; the summary shows the same value without a click).
        row("63.2 kg")
        rule.onNodeWithText("この記録を削除").performClick()
        waitFor("63.2 kg", present = false)

        // An empty value cannot be saved.
        openNew()
        rule.onNode(hasSetTextAction()).performTextClearance()
        // With the field empty, 保存 is disabled. キャンセル then closes the editor, after which no 保存
        // node remains.
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithText("キャンセル").performClick()
        rule.onNodeWithText("保存").assertDoesNotExist()
    }

    @Test
    fun chartAndStepChangeCardShowAndForecastTurnsOn() {
        val repository = WeightRepository(rule.activity)
        runBlocking {
            repository.saveManual(yesterday, 71.4)
            // Two days of data are enough for the chart, the 7-day average and the step-change
            // card to appear.
            repository.saveManual(today, 71.0)
        }
        openWeights()
        waitFor("71.0 kg")
        rule.onNode(hasContentDescription("体重の推移")).assertExists()
        rule.onNodeWithText("7 日平均").assertExists()
        rule.onNodeWithText("歩数を変えると").assertExists()

        // Turn the forecast off in the settings; the section then offers to show it again.
        rule.onNodeWithContentDescription("設定").performClick()
        rule.onNodeWithText("体重の予測を表示する").performScrollTo().performClick()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("体重の予測はオフになっています。設定でも切り替えられます。")
        // The section's own button turns the forecast back on, and the off note goes away.
        rule.onNodeWithText("表示する").performScrollTo().performClick()
        waitFor("体重の予測はオフになっています。設定でも切り替えられます。", present = false)

        // The forecast tab now shows the step slider instead of the turned-off note.
        rule.onNode(hasText("予測") and hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText("体重の予測はオフになっています").assertDoesNotExist()
        // The slider's text contains "歩から", which the off note does not.
        rule.onNodeWithText("歩から", substring = true).assertExists()
    }
}
