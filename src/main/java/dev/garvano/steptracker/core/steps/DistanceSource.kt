/*
 * Tags where a distance came from. Only Measured counts as measured, so Stride and Estimated both
 * read as estimated.
 */
package dev.garvano.steptracker.core.steps

sealed interface DistanceSource {
    val isMeasured: Boolean
        get() = this == Measured

    data object Measured : DistanceSource

    data class Stride(
        val meters: Double,
    ) : DistanceSource

    data object Estimated : DistanceSource
}
