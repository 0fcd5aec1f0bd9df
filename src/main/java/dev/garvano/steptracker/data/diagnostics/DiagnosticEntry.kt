/*
 * One logged diagnostic record, which DiagnosticsStore creates, persists and reloads.
 */
package dev.garvano.steptracker.data.diagnostics

data class DiagnosticEntry(
    val id: String,
    val atEpochMillis: Long,
    val kind: DiagnosticKind,
    val message: String,
)
