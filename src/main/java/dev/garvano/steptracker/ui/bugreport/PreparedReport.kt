/*
 * Bundles a text string with an optional, nullable Uri as one value.
 */
package dev.garvano.steptracker.ui.bugreport

import android.net.Uri

/**
 * As a data class, equality compares both text and uri.
 */
data class PreparedReport(
    val text: String,
    val uri: Uri?,
)
