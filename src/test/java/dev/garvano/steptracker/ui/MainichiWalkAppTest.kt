/*
 * Walks MainActivity's navigation. The app starts on Home, the bottom tabs switch pages, Settings
 * and its pages stack over the tabs, and each back press removes one page. back() sends the press
 * through the activity's OnBackPressedDispatcher on the UI thread, so the app's own back handlers
 * decide what closes.
 */
package dev.garvano.steptracker.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.garvano.steptracker.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainichiWalkAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Requiring a click action picks the tab and not a heading with the same label.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction())

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startShowsHomeTabsSwitchAndBackLeavesPagesOneByOne() {
        rule.onNodeWithText("まいにちウォーク").assertIsDisplayed()
        tab("ホーム").assertIsDisplayed()

        tab("記録").performClick()
        rule.onNodeWithText("サマリー").assertExists()
        // The app title shows only on Home.
        rule.onNodeWithText("まいにちウォーク").assertDoesNotExist()
        tab("計画").performClick()
        rule.onNodeWithText("これからの計画").assertExists()

        // Settings over the tabs; an info page over settings; a settings sub-page.
        rule.onNodeWithContentDescription("設定").performClick()
        rule.onNodeWithText("使い方").performScrollTo().performClick()
        rule.onNodeWithText("記録タブ").assertExists()
        // Each back returns to Settings, where the next item is then found.
        back()
        rule.onNodeWithText("不具合を送る").performScrollTo().performClick()
        rule.onNodeWithText("不具合を報告する").assertExists()
        back()
        rule.onNodeWithText("このアプリについて").assertExists()
        // This press closes Settings and returns to the Plan tab opened before it.
        back()
        // Plan's "record a weight" leads to the 記録 tab.
        rule.onNodeWithText("体重を記録する").performClick()
        rule.onNodeWithText("サマリー").assertExists()
    }
}
