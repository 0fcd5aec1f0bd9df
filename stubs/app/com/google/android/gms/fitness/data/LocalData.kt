// Stands in for Google Play services' Recording API (play-services-fitness, not served).
package com.google.android.gms.fitness.data

class LocalDataType private constructor(val name: String) {
    companion object {
        @JvmField
        val TYPE_STEP_COUNT_DELTA = LocalDataType("com.google.step_count.delta")
    }
}

class LocalField private constructor(val name: String) {
    companion object {
        @JvmField
        val FIELD_STEPS = LocalField("steps")
    }
}

class LocalValue(private val value: Int) {
    fun asInt(): Int = value
}

/** One aggregated point over [startMillis, endMillis); its only field is [LocalField.FIELD_STEPS]. */
class LocalDataPoint(val startMillis: Long, val endMillis: Long, private val steps: Int) {
    fun getValue(field: LocalField): LocalValue {
        require(field === LocalField.FIELD_STEPS) { "Unknown field ${field.name}" }
        return LocalValue(steps)
    }
}

class LocalDataSet(val dataType: LocalDataType, val dataPoints: List<LocalDataPoint>)

class LocalBucket(val dataSets: List<LocalDataSet>)
