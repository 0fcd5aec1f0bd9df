// Stands in for Google Play services' Recording API (play-services-fitness, not served).
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.LocalDataType
import java.util.concurrent.TimeUnit

class LocalDataReadRequest private constructor(
    val type: LocalDataType,
    val bucketMillis: Long,
    val startMillis: Long,
    val endMillis: Long,
) {
    class Builder {
        private var type: LocalDataType? = null
        private var bucketMillis = 0L
        private var startMillis = 0L
        private var endMillis = 0L

        fun aggregate(type: LocalDataType): Builder = apply { this.type = type }

        fun bucketByTime(duration: Int, unit: TimeUnit): Builder = apply { bucketMillis = unit.toMillis(duration.toLong()) }

        fun setTimeRange(start: Long, end: Long, unit: TimeUnit): Builder = apply {
            startMillis = unit.toMillis(start)
            endMillis = unit.toMillis(end)
        }

        fun build(): LocalDataReadRequest {
            val type = checkNotNull(type) { "aggregate() was not called" }
            require(bucketMillis > 0 && startMillis < endMillis) { "Invalid bucket or time range" }
            return LocalDataReadRequest(type, bucketMillis, startMillis, endMillis)
        }
    }
}
