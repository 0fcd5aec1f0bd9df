/*
 * Hosts the Compose UI and drives three coordinators that share one activity-owned coroutine
 * scope. onCreate logs a launch diagnostic, then builds the step, weight and weight-plan
 * coordinators on the application context, initializes them, and only then sets content, so the UI
 * is handed objects that are already initialized. Later lifecycle callbacks forward to the
 * coordinators. onDestroy cancels the shared scope, which ends any work launched on it.
 */
package dev.garvano.steptracker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.settings.ReviewPromptStore
import dev.garvano.steptracker.ui.MainichiWalkApp
import dev.garvano.steptracker.ui.plan.WeightPlanCoordinator
import dev.garvano.steptracker.ui.steps.Gate3StepCoordinator
import dev.garvano.steptracker.ui.weight.WeightCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and Main.immediate runs
     * launched work at once when already on the main thread; onDestroy cancels the scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * These are assigned in onCreate, and the later callbacks check isInitialized before touching
     * them.
     */
    private lateinit var stepCoordinator: Gate3StepCoordinator
    private lateinit var weightCoordinator: WeightCoordinator
    private lateinit var weightPlanCoordinator: WeightPlanCoordinator
    private lateinit var diagnostics: DiagnosticsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is fetched first so the launch entry is logged before any coordinator exists;
        // saved_state is true when the activity is re-created from a saved Bundle.
        diagnostics = DiagnosticsStore.get(applicationContext)
        diagnostics.log(DiagnosticKind.Launch, "activity_create saved_state=${savedInstanceState != null}")
        stepCoordinator = Gate3StepCoordinator(applicationContext, appScope)
        weightCoordinator = WeightCoordinator(applicationContext, appScope)
        weightPlanCoordinator = WeightPlanCoordinator(applicationContext, appScope)
        // initialize runs only after all three coordinators are constructed, and before setContent
        // passes them to the UI.
        stepCoordinator.initialize()
        weightCoordinator.initialize()
        weightPlanCoordinator.initialize()
        setContent { MainichiWalkApp(stepCoordinator, weightCoordinator, weightPlanCoordinator) }
    }

    override fun onResume() {
        super.onResume()
        // Each isInitialized guard keeps this callback from throwing when a field was never
        // assigned.
        if (::diagnostics.isInitialized) {
            diagnostics.log(DiagnosticKind.Lifecycle, "activity_foreground")
        }
        if (::stepCoordinator.isInitialized) {
            stepCoordinator.onResume()
        }
        if (::weightCoordinator.isInitialized) {
            weightCoordinator.onResume()
        }
        if (::weightPlanCoordinator.isInitialized) {
            // The plan coordinator only gets a refresh on resume and takes no part in onPause.
            weightPlanCoordinator.refresh()
        }
        // A new store records an app open on every resume, so returning from the background counts
        // too; it runs on appScope and is dropped if the scope is cancelled first.
        appScope.launch { ReviewPromptStore(applicationContext).recordAppOpen() }
    }

    override fun onPause() {
        if (::diagnostics.isInitialized) {
            diagnostics.log(DiagnosticKind.Lifecycle, "activity_background")
        }
        if (::stepCoordinator.isInitialized) {
            stepCoordinator.onPause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // The step coordinator is paused again before the scope is cancelled, which also stops any
        // pending coroutine launched in appScope.
        if (::stepCoordinator.isInitialized) {
            stepCoordinator.onPause()
        }
        appScope.cancel()
        super.onDestroy()
    }
}
