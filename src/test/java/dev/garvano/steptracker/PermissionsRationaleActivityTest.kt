/*
 * Checks that each intent Health Connect sends to show the permissions rationale resolves, inside
 * this app's package, to exactly one activity, and that launching that activity shows both
 * expected headings. The empty compose rule starts no activity itself: ActivityScenario launches
 * it, and the rule then finds its Compose nodes.
 */
package dev.garvano.steptracker

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionsRationaleActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun opensFromHealthConnectsIntents() {
        val intents = listOf(
            Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
            Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS"),
        )
        for (intent in intents) {
            // Health Connect looks the screen up and starts the component it found.
            val found = app.packageManager.queryIntentActivities(intent.setPackage(app.packageName), 0).single().activityInfo
            // The single() call above fails the test when no activity or several activities match.
            // The use block closes each scenario before the next intent is launched.
            ActivityScenario.launch<PermissionsRationaleActivity>(intent.setClassName(found.packageName, found.name)).use {
                compose.onNodeWithText("歩数・体重データの取り扱い").assertExists()
                compose.onNodeWithText("Health Connectを使う理由").assertExists()
            }
        }
    }
}
