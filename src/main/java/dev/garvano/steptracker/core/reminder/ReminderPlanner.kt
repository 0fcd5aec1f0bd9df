/*
 * Decides when step reminders fire and what they say, using only the rules, clock values and
 * counts the caller passes in. It keeps no state. The caller finds the next fire time across all
 * rules, checks whether a missed fire is still recent enough to ring, picks the rules matching a
 * given minute, and builds the notification text by comparing steps with the goal.
 */
package dev.garvano.steptracker.core.reminder

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale

/**
 * リマインダーの発火時刻・文面を決める純ロジック。
 */
object ReminderPlanner {

    /** この分数より前に発火すべきだった保留は破棄する。 */
    const val pendingGraceMinutes = 60L

    /**
     * [now] より後で最も早い発火時刻(当日から7日先まで)。無ければ null。
     */
    fun nextFire(rules: List<ReminderRule>, now: LocalDateTime): LocalDateTime? {
        // Offsets 0..7 cover eight days, so a rule that fires only on today's weekday, at a time
        // already passed, is still found on the same weekday next week.
        return (0L..7L).asSequence()
            .flatMap { offset ->
                val date = now.toLocalDate().plusDays(offset)
                // Rules with no weekdays add nothing, so the result is null when no rule is
                // active.
                rules
                    .filter { it.isActive && it.firesOn(date) }
                    .map { date.atTime(LocalTime.of(it.hour, it.minute)) }
            }
            .filter { it.isAfter(now) }
            .minOrNull()
    }

    /**
     * 期限を過ぎてから [pendingGraceMinutes] 分以内で、まだ鳴らすべき保留だけを残す。
     */
    fun keepPending(pending: LocalDateTime?, now: LocalDateTime, stillDue: Boolean): LocalDateTime? {
        if (pending == null || !stillDue) return null
        // A pending time still in the future is not due yet, so it is dropped as well.
        if (pending > now) return null
        // Example: with now 10:00 and 60 minutes of grace, 09:30 is kept, but 09:00 exactly and
        // anything earlier are discarded.
        return if (pending > now.minusMinutes(pendingGraceMinutes)) pending else null
    }

    /** [minutes] の時刻のうち、[now] より後で最初の日時。 */
    fun nextDaily(minutes: Int, now: LocalDateTime): LocalDateTime {
        // Example: 1170 minutes gives 19:30 today; a value of 1440 or more makes LocalTime.of
        // throw.
        val today = now.toLocalDate().atTime(LocalTime.of(minutes / 60, minutes % 60))
        // A time equal to now counts as passed and moves to the next day.
        return if (today.isAfter(now)) today else today.plusDays(1)
    }

    /** [at] の分に鳴らすべきルール。 */
    fun dueRules(rules: List<ReminderRule>, at: LocalDateTime): List<ReminderRule> =
        rules.filter { it.isActive && it.firesOn(at.toLocalDate()) && it.minutes == at.hour * 60 + at.minute }

    /**
     * 通知の文面。追いつけているなら null(通知自体を出さない)。
     *
     * [due] の順に見て、最初に閾値を下回ったルールで文面を決める。
     */
    fun stepReminderBody(due: List<ReminderRule>, steps: Int?, goal: Int): String? {
        if (due.isEmpty()) return null
        // Without a step count no number can be shown, so a general question is returned.
        if (steps == null) return "今日はどれくらい歩きましたか?"

        for (rule in due) {
            // Example: goal 8000 and threshold 70 give a requirement of 5600; at 5000 steps the
            // body reads about 3,000 steps left, with digit grouping.
            val requirement = goal.toDouble() * rule.thresholdPercent / 100
            if (steps.toDouble() < requirement) {
                // Clamped at zero so a negative gap is never shown.
                val remaining = (goal - steps).coerceAtLeast(0)
                return if (remaining > 0) {
                    "目標まであと約 ${String.format(Locale.JAPAN, "%,d", remaining)} 歩です。"
                } else {
                    "目標に近づいています。"
                }
            }
        }
        // Every due rule's threshold is already met, so no notification is sent.
        return null
    }

    /** その日の目標達成通知を出すか。 */
    fun shouldNotifyGoal(
        enabled: Boolean,
        steps: Int,
        goal: Int,
        lastNotifiedDay: LocalDate?,
        today: LocalDate,
    ): Boolean {
        // A goal of zero or less never counts as reached.
        if (!enabled || goal <= 0 || steps < goal) return false
        // 1日1回。暦日で判定する。
        return lastNotifiedDay != today
    }
}
