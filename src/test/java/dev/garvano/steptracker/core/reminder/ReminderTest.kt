/*
 * Exercises reminder rules and the planner that times and words step reminders, all against a
 * fixed Wednesday at 10:00. ReminderRule round-trips through a compact text encoding and supplies
 * display labels. ReminderPlanner picks the next fire time from a set of rules, decides whether a
 * missed fire stays pending, and chooses the notification body and the goal notice. Weekdays are
 * numbered with 1 as Sunday and 4 as Wednesday, as the firesOn and nextFire cases show.
 */
package dev.garvano.steptracker.core.reminder

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReminderTest {
    private val wednesday = LocalDate.of(2024, 5, 15)
    private val now: LocalDateTime = wednesday.atTime(10, 0)
    /**
     * The time is in minutes since midnight, 9 × 60 + 30 = 570, which is already past at 10:00;
     * the last argument is the threshold.
     */
    private val morning = ReminderRule("a", 9 * 60 + 30, ReminderRule.ALL_WEEKDAYS, 100)
    /**
     * Fires only on Wednesdays (4), at 20 × 60 = 1,200 minutes, which is still ahead of now.
     */
    private val evening = ReminderRule("b", 20 * 60, setOf(4), 90)

    @Test
    fun rulesEncodeAndDecode() {
        val rules = listOf(ReminderRule("a", 570, setOf(6, 2), 90), ReminderRule("b", 1200, emptySet(), 100))
        // Encoding sorts the weekdays (6,2 becomes 2,6), separates fields with | and rules with ;,
        // and writes an empty day set as an empty field.
        assertEquals("a|570|2,6|90;b|1200||100", ReminderRule.encode(rules))
        assertEquals(rules, ReminderRule.decode(ReminderRule.encode(rules)))
        // Out-of-range minutes or a wrong field count drop the entry; days are filtered, the threshold clamped.
        assertEquals(
            listOf(ReminderRule("y", 60, setOf(1), 100)),
            ReminderRule.decode("x|1440|1|50;y|60|1,9,z|150;bad"),
        )
        // A null stored string decodes to no rules.
        assertEquals(emptyList<ReminderRule>(), ReminderRule.decode(null))

        assertEquals("09:30", rules[0].timeLabel)
        assertEquals(
            listOf("毎日", "平日", "土日", "曜日が未選択", "月・金"),
            listOf(ReminderRule.ALL_WEEKDAYS, ReminderRule.WEEKDAYS, setOf(7, 1), emptySet(), setOf(6, 2))
                .map { ReminderRule("r", 0, it, 100).weekdayLabel },
        )
        assertEquals("目標の 90% 未満のとき", rules[0].conditionLabel)
        // Weekday 1 matches a Sunday.
        assertEquals(true, morning.copy(weekdays = setOf(1)).firesOn(LocalDate.of(2024, 5, 19)))
    }

    @Test
    fun plannerTimes() {
        // With both rules, the evening rule later today comes before tomorrow's 9:30.
        assertEquals(wednesday.atTime(20, 0), ReminderPlanner.nextFire(listOf(morning, evening), now))
        assertEquals(wednesday.plusDays(1).atTime(9, 30), ReminderPlanner.nextFire(listOf(morning), now))
        // A Wednesday-only rule whose time has passed today waits a full week.
        assertEquals(wednesday.plusDays(7).atTime(9, 30), ReminderPlanner.nextFire(listOf(morning.copy(weekdays = setOf(4))), now))
        // With no weekdays selected the rule never fires, so there is no next time.
        assertNull(ReminderPlanner.nextFire(listOf(morning.copy(weekdays = emptySet())), now))

        // A fire stays pending only while it is still due, in the past and under 60 minutes old:
        // 59 minutes keeps it, 60 drops it.
        assertEquals(now.minusMinutes(59), ReminderPlanner.keepPending(now.minusMinutes(59), now, stillDue = true))
        assertNull(ReminderPlanner.keepPending(now.minusMinutes(60), now, stillDue = true))
        assertNull(ReminderPlanner.keepPending(now.plusMinutes(1), now, stillDue = true))
        assertNull(ReminderPlanner.keepPending(now.minusMinutes(1), now, stillDue = false))

        // A time equal to now (600 = 10:00) moves to tomorrow; one minute later stays today.
        assertEquals(wednesday.plusDays(1).atTime(9, 30), ReminderPlanner.nextDaily(570, now))
        assertEquals(wednesday.plusDays(1).atTime(10, 0), ReminderPlanner.nextDaily(600, now))
        assertEquals(wednesday.atTime(10, 1), ReminderPlanner.nextDaily(601, now))
        // At 20:00 on a Wednesday only the evening rule is due.
        assertEquals(listOf(evening), ReminderPlanner.dueRules(listOf(morning, evening), wednesday.atTime(20, 0)))
    }

    @Test
    fun plannerTexts() {
        // With no rules there is no body.
        assertNull(ReminderPlanner.stepReminderBody(emptyList(), 0, 8_000))
        // Unknown steps (null) give a general question instead of a count.
        assertEquals("今日はどれくらい歩きましたか?", ReminderPlanner.stepReminderBody(listOf(evening), null, 8_000))
        // 7,000 of 8,000 is 87.5%, below the 90% threshold, so the remaining 1,000 is shown with a
        // thousands separator.
        assertEquals("目標まであと約 1,000 歩です。", ReminderPlanner.stepReminderBody(listOf(evening), 7_000, 8_000))
        // 7,200 is exactly 90%, which is not below the threshold, so there is no body.
        assertNull(ReminderPlanner.stepReminderBody(listOf(evening), 7_200, 8_000))
        // At 99.99% the evening rule alone would not fire, but the morning rule's 100% threshold
        // does, and the body gives the 1 step left.
        assertEquals("目標まであと約 1 歩です。", ReminderPlanner.stepReminderBody(listOf(evening, morning), 7_999, 8_000))

        // The notice needs the setting on, a positive goal and steps at or above it; a
        // fourth-argument date equal to today blocks a second notice.
        assertEquals(true, ReminderPlanner.shouldNotifyGoal(true, 8_000, 8_000, wednesday.minusDays(1), wednesday))
        assertEquals(false, ReminderPlanner.shouldNotifyGoal(true, 9_000, 8_000, wednesday, wednesday))
        assertEquals(false, ReminderPlanner.shouldNotifyGoal(false, 9_000, 8_000, null, wednesday))
        assertEquals(false, ReminderPlanner.shouldNotifyGoal(true, 7_999, 8_000, null, wednesday))
        assertEquals(false, ReminderPlanner.shouldNotifyGoal(true, 10, 0, null, wednesday))
    }
}
