/*
 * Two ways of counting steps: Fast or HealthConnect.
 */
package dev.garvano.steptracker.data.repository

enum class StepMode {
    Fast,
    HealthConnect,
}
