package dev.garvano.steptracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.ui.plan.WeightPlanCoordinator
import dev.garvano.steptracker.ui.weight.WeightCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// MainichiWalkApp top-level helpers: small state readers and writers,
// and the callbacks that save settings or push weight changes to the coordinators.

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    // Writing a MutableState value makes Compose recompose whatever reads it.
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableState<Int?>): Int? = state.value

private fun applyTheme(scope: CoroutineScope, store: AppSettingsStore, context: android.content.Context, theme: MainichiTheme) {
    // Launched rather than awaited, so the caller returns before the theme is saved, and if the
    // scope is cancelled first the save may not finish.
    scope.launch { saveThemeSetting(store, theme, context) }
}

private fun applyIndex(scope: CoroutineScope, store: AppSettingsStore, context: android.content.Context, value: Int) {
    // Each call starts its own coroutine, so this code does not order rapid successive saves
    // against each other.
    scope.launch { saveIntSetting(store, value, context) }
}

private fun clearStoredSettings(scope: CoroutineScope, store: AppSettingsStore) {
    scope.launch { clearSettings(store) }
}

private fun setWeightKg(coordinator: WeightCoordinator, planCoordinator: WeightPlanCoordinator, kg: Double) {
    // All three weight setters pass afterWeightChange(planCoordinator), so the plan coordinator
    // gets the same follow-up whichever value changes.
    coordinator.setSettingWeightKg(kg, afterWeightChange(planCoordinator))
}

private fun setEnergySource(
    coordinator: WeightCoordinator,
    planCoordinator: WeightPlanCoordinator,
    source: EnergyWeightSource,
) {
    coordinator.setEnergyWeightSource(source, afterWeightChange(planCoordinator))
}

private fun setWeightGoal(coordinator: WeightCoordinator, planCoordinator: WeightPlanCoordinator, kg: Double) {
    coordinator.setWeightGoalKg(kg, afterWeightChange(planCoordinator))
}
