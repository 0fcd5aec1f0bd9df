/*
 * Opens the explanation pages from the Plan tab and from Settings and checks that back returns one
 * page at a time. A weight for today is saved before any navigation. open scrolls to a text,
 * clicks it, then waits for a text of the new page. back presses back through the dispatcher and
 * waits for the previous page's text. All waits use substring matching and fail after 10 seconds.
 */
package dev.garvano.steptracker.ui.explain

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.data.repository.WeightRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExplainScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(text: String, shows: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        waitFor(shows)
    }

    private fun back(shows: String) {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(shows)
    }

    @Test
    fun explainModelDetailAndHowToOpenAndGoBack() {
        runBlocking { WeightRepository(rule.activity).saveManual(LocalDate.now(), 70.0) }
        rule.onNode(hasText("計画") and hasClickAction()).performClick()
        waitFor("この数字について")

        // The phrase can appear more than once on the page; the first match is scrolled to and
        // opened.
        rule.onAllNodesWithText("この数字について", substring = true).onFirst().performScrollTo().performClick()
        waitFor("「照合の誤差」はどれだけ小さければよいですか")
        open("くわしいしくみ", "── 考え方 ──")
        back("「照合の誤差」はどれだけ小さければよいですか")
        // A second back lands on the page that shows 記録との照合.
        back("記録との照合")

        rule.onNodeWithContentDescription("設定").performClick()
        open("使い方", "見え方の設定")
        // The same detail page, opened this time from the how-to page, returns there on back.
        open("くわしいしくみ", "── 考え方 ──")
        back("見え方の設定")
    }
}
