/*
 * Categories for diagnostic entries, each with a display label; the store persists and reports the
 * constant name instead.
 */
package dev.garvano.steptracker.data.diagnostics

enum class DiagnosticKind(val label: String) {
    Launch("起動"),
    Lifecycle("前面/背面"),
    Mode("モード"),
    Permission("権限"),
    HealthConnect("Health Connect"),
    Recording("Recording"),
    Sensor("Sensor"),
    Repository("Repository"),
    Warning("注意"),
    Error("エラー"),
}
