/*
 * Drives the plan screen of the running MainActivity under Robolectric and checks that typed
 * values reach WeightPlanSettingsStore. Text fields are found by content description together with
 * a set-text action. commit fills a field with performTextReplacement and then sends the IME
 * action, in that order. Saving is asynchronous, so every check polls the semantics tree or a
 * freshly loaded store for up to ten seconds. The second test bypasses the UI and calls
 * WeightPlanCoordinator setters back to back, so that neither save can lose the other's value.
 */
package dev.garvano.steptracker.ui.plan

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.data.repository.WeightRepository
import dev.garvano.steptracker.data.settings.WeightPlanSettingsStore
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The content description alone could also match a non-editable node with the same label, so
     * hasSetTextAction narrows the match to the input itself.
     */
    private fun field(label: String) = rule.onNode(hasContentDescription(label) and hasSetTextAction())

    private fun fieldText(label: String) =
        field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun commit(label: String, text: String) {
        field(label).performScrollTo().performTextReplacement(text)
        field(label).performImeAction()
    }

    /**
     * Matching is by substring, so a fragment such as "kg 下がります" is found inside a longer
     * sentence. present = false waits for the text to disappear instead.
     */
    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun calibrationPlanResultAndClear() {
        val repository = WeightRepository(rule.activity)
        // Saves 21 entries: today is 70.0 kg and each earlier day is 0.05 kg heavier. The history
        // therefore falls from 71.0 kg twenty days ago to 70.0 kg today.
        runBlocking { for (day in 0L..20L) repository.saveManual(LocalDate.now().minusDays(day), 70.0 + day * 0.05) }
        rule.onNode(hasText("計画") and hasClickAction()).performClick()
        waitFor("照合の誤差")

        // Calibration: the maintenance typed into the screen reaches the stored plan settings.
        commit("基礎代謝と生活活動の合計", "2000")
        // A new store is loaded on each poll, so the check reads what was persisted rather than
        // what the screen holds.
        rule.waitUntil(10_000) { runBlocking { WeightPlanSettingsStore(rule.activity).load() }.maintenanceKcalPerDay == 2000.0 }

        // Plan: setting only the intake turns the plan on; its steps stay the calibration steps.
        commit("摂取エネルギーの目標\n(1 日あたりの平均)", "2300")
        waitFor("計画を消す")
        waitFor("kg 下がります")
        rule.onNodeWithText("1 年後").performScrollTo()
        // Compares the raw editable text of the two fields, so their formatting has to match as
        // well as the number.
        assertEquals(fieldText("歩数(1 日あたりの平均)"), fieldText("歩数の目標(1 日あたりの平均)"))

        // Clear, through the confirm dialog.
        rule.onNodeWithText("計画を消す").performScrollTo().performClick()
        // After the first click a second node with the same text exists; onLast picks the later
        // one, which the test clicks as the dialog's confirm.
        rule.onAllNodesWithText("計画を消す").onLast().performClick()
        waitFor("計画を消す", present = false)
        assertEquals(false, runBlocking { WeightPlanSettingsStore(rule.activity).load() }.hasPlan)
    }

    @Test
    fun settersInQuickSuccessionKeepBothChanges() {
        // As MainActivity builds it; the second setter runs while the first one is still saving.
        val coordinator = WeightPlanCoordinator(rule.activity, CoroutineScope(Dispatchers.Main.immediate))
        rule.runOnUiThread {
            coordinator.setMaintenanceKcalPerDay(2000.0)
            coordinator.setPlanIntakeKcal(2300.0)
        }
        // Waits for the later of the two values first. Once the intake is stored, the maintenance
        // saved just before it must still be 2000, both on disk and in coordinator.state.
        rule.waitUntil(10_000) { runBlocking { WeightPlanSettingsStore(rule.activity).load() }.planIntakeKcal == 2300.0 }
        assertEquals(2000.0, runBlocking { WeightPlanSettingsStore(rule.activity).load() }.maintenanceKcalPerDay, 0.0)
        assertEquals(2000.0, coordinator.state.settings.maintenanceKcalPerDay, 0.0)
    }
}
