/*
 * Formats a weight entry date in Japanese, showing month, day and weekday for today's year,
 * otherwise the full date without weekday.
 */
@file:JvmName("WeightDisplayRangeKt")

package dev.garvano.steptracker.ui.weight

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun weightDayText(date: LocalDate, today: LocalDate = LocalDate.now()): String = date.format(
    DateTimeFormatter.ofPattern(
        if (date.year == today.year) "M月d日(E)" else "yyyy年M月d日",
        Locale.JAPAN,
    ),
)
