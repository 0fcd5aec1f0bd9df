/*
 * Tests the home-screen widget logic. WeekWindow slides a stored seven-day list so that its last
 * slot is today, and WidgetDisplay turns a saved snapshot into step content only when it was
 * updated on the current local day. A fixed zone keeps the day boundaries stable.
 */
package dev.garvano.steptracker.core.steps

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetDisplayTest {
    private val zone = ZoneId.of("Asia/Tokyo")
    private val today = LocalDate.of(2024, 5, 15) // a Wednesday

    @Test
    fun weekWindowShiftsToToday() {
        val week = listOf(1, 2, 3)
        assertEquals(WeekWindow.Shifted(emptyList(), today), WeekWindow.shifted(emptyList(), null, 9, today))
        // A null end date is treated like today: the last slot is replaced by the new count.
        assertEquals(listOf(1, 2, 9), WeekWindow.shifted(week, null, 9, today).week)
        assertEquals(listOf(1, 2, 9), WeekWindow.shifted(week, today, 9, today).week)
        // Ending one day back, the list shifts left by one and today's count is appended.
        assertEquals(listOf(2, 3, 9), WeekWindow.shifted(week, today.minusDays(1), 9, today).week)
        // Three days old on a three-slot list leaves no known days; a far older date gives the
        // same result.
        assertEquals(listOf(null, null, 9), WeekWindow.shifted(week, today.minusDays(3), 9, today).week)
        assertEquals(listOf(null, null, 9), WeekWindow.shifted(week, today.minusDays(400), 9, today).week)
        // Index 0 of a seven-day window is six days before today.
        assertEquals(today.minusDays(6), WeekWindow.date(0, 7, today))
    }

    @Test
    fun contentForTodaysSnapshotOnly() {
        val now = ZonedDateTime.of(today.atTime(21, 0), zone).toInstant()
        val updatedAt = ZonedDateTime.of(today.atTime(8, 42), zone).toInstant()
        // The stored week ends yesterday, so showing it shifts it by one day and drops the first
        // 100.
        val snapshot = WidgetSnapshot(9_000, updatedAt, listOf(100, null, 300, 400, 500, 600, 700), today.minusDays(1))

        val content = WidgetDisplay.content(snapshot, goal = 8_000, now = now, zone = zone) as WidgetContent.Steps
        assertEquals(listOf(null, 300, 400, 500, 600, 700, 9_000), content.week)
        // The weekday labels start six days before Wednesday.
        assertEquals(listOf("木", "金", "土", "日", "月", "火", "水"), content.weekLabels)
        assertEquals("8:42 更新", content.updatedLabel)
        // 9,000 against 8,000 is achieved, with 0 remaining and progress capped at 1.
        assertEquals(listOf(true, 0, 1f), listOf(content.isAchieved, content.remaining, content.progress))
        val noGoal = content.copy(goal = 0)
        // With a zero goal the content is never achieved and shows no progress.
        assertEquals(listOf(false, 0f), listOf(noGoal.isAchieved, noGoal.progress))

        assertEquals(WidgetContent.Unavailable, WidgetDisplay.content(null, 8_000, now, zone))
        val yesterday = snapshot.copy(updatedAt = updatedAt.minusSeconds(86_400))
        // A snapshot updated the previous day is unavailable, even though it exists.
        assertEquals(WidgetContent.Unavailable, WidgetDisplay.content(yesterday, 8_000, now, zone))
        // An update from an earlier day shows month and day instead of a time.
        assertEquals("5/14 更新", WidgetDisplay.updatedLabel(yesterday.updatedAt, now, zone))
    }
}
