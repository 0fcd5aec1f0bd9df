package dev.garvano.steptracker

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import dev.garvano.steptracker.host.HealthConnectHost
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Puts [count] steps that a watch app wrote in the last minute (or the day so far, when younger) into Health Connect. */
fun insertStepsToday(count: Long) {
    val zone = ZoneId.systemDefault()
    val end = Instant.now()
    val start = maxOf(end.minusSeconds(60), LocalDate.now(zone).atStartOfDay(zone).toInstant())
    val offset = zone.rules.getOffset(end)
    HealthConnectHost.service.insertAs("com.example.watch", StepsRecord(start, offset, end, offset, count, Metadata.manualEntry()))
}
