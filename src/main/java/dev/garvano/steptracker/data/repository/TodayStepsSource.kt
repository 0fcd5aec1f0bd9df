/*
 * Labels where an Available result's step count came from.
 */
package dev.garvano.steptracker.data.repository

enum class TodayStepsSource { HealthConnect, Recording, Sensor, PartialFastSession }
