package dev.garvano.steptracker.ui.settings

import android.content.Context
import androidx.compose.runtime.Composer
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightUiState

/**
 * Holds the screen's values so they can be passed around as one Composer-and-Int function. Each
 * call forwards them, in this order, to settingsScreenLambda.
 */
class SettingsScreenLambda28(
  private val `$helpText`: String,
  private val `$theme`: MainichiTheme,
  private val `$state`: Gate3StepUiState,
  private val `$weightState`: WeightUiState,
  private val `$unitSummary`: String,
  private val `$openUnitPicker`: () -> Unit,
  private val `$closeUnitPicker`: () -> Unit,
  private val `$context`: Context,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    settingsScreenLambda(`$helpText`, `$theme`, `$state`, `$weightState`, `$unitSummary`, `$openUnitPicker`, `$closeUnitPicker`, `$context`, p1, p2)
  }
}
