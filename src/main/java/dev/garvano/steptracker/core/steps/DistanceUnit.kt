/*
 * Display units that convert by dividing meters by each unit's size, so 1609.344 m gives 1.0 mi.
 */
package dev.garvano.steptracker.core.steps

enum class DistanceUnit(
    val label: String,
    val suffix: String,
    private val metersPerUnit: Double,
) {
    Kilometer(
        label = "キロメートル",
        suffix = "km",
        metersPerUnit = 1_000.0,
    ),
    Mile(
        label = "マイル",
        suffix = "mi",
        metersPerUnit = 1_609.344,
    ),
    ;

    fun fromMeters(meters: Double): Double = meters / metersPerUnit

    companion object {
        /**
         * Unknown or null names fall back to Kilometer instead of failing.
         */
        fun fromName(name: String?): DistanceUnit = entries.firstOrNull { it.name == name } ?: Kilometer
    }
}
