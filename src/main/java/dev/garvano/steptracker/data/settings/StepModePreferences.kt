/*
 * Holds what StepModePreferenceStore.load returns: the step mode and whether one was chosen.
 */
package dev.garvano.steptracker.data.settings

import dev.garvano.steptracker.data.repository.StepMode

data class StepModePreferences(
    val mode: StepMode,
    val didChooseMode: Boolean,
)
