/*
 * Holds one reminder: a minute of the day, Sunday-first weekday numbers and a goal percentage. It
 * derives display labels from these values, and the planner calls firesOn to match calendar dates.
 * The companion object stores a list of rules as a single string and reads it back. In that
 * string, fields are joined by "|", rules by ";", and weekdays by ",". When reading, malformed
 * entries are skipped instead of failing the whole list.
 */
package dev.garvano.steptracker.core.reminder

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale
import java.util.UUID

/**
 * 歩数リマインダーの1ルール。
 *
 * 「いつ」(時刻と曜日)と「何を見て鳴らすか」(目標のどの割合を下回ったとき)を持つ。
 */
data class ReminderRule(
    val id: String = UUID.randomUUID().toString(),
    /** 0:00 からの分数(0..1439)。 */
    val minutes: Int,
    /** [weekdayNumber] の値。日曜=1 〜 土曜=7。空なら発火しない。 */
    val weekdays: Set<Int>,
    /** 目標に対するパーセンテージ。この値を下回っている間だけ鳴らす。 */
    val thresholdPercent: Int,
) {
    val hour: Int get() = minutes / 60

    val minute: Int get() = minutes % 60

    /** 時刻表示。例: 09:30、20:00。 */
    val timeLabel: String get() = String.format(Locale.US, "%02d:%02d", hour, minute)

    /** 曜日表示。 */
    val weekdayLabel: String
        get() {
            val sorted = weekdays.sorted()
            return when {
                // The sorted list is compared, so set order does not matter; for example,
                // {6,2,3,4,5} gets the weekday preset label.
                sorted == ALL_WEEKDAYS.toList() -> "毎日"
                sorted == WEEKDAYS.toList() -> "平日"
                sorted == WEEKEND.toList() -> "土日"
                sorted.isEmpty() -> "曜日が未選択"
                else -> weekdays.sorted().joinToString("・") { WEEKDAY_SYMBOLS[it - 1] }
            }
        }

    /** 通知に出す条件文の一部。 */
    val conditionLabel: String
        get() =
            if (thresholdPercent >= 100) "目標に届いていないとき"
            else "目標の $thresholdPercent% 未満のとき"

    /**
     * A rule with no weekdays is kept but never fires; the planner filters on this flag.
     */
    val isActive: Boolean get() = weekdays.isNotEmpty()

    /**
     * Example: Monday has DayOfWeek value 1, which maps to 1 % 7 + 1 = 2; Sunday's value 7 maps to
     * 0 + 1 = 1.
     */
    fun firesOn(date: LocalDate): Boolean = weekdays.contains(weekdayNumber(date.dayOfWeek))

    companion object {
        val ALL_WEEKDAYS: Set<Int> = (1..7).toSet()
        val WEEKDAYS: Set<Int> = (2..6).toSet()
        val WEEKEND: Set<Int> = setOf(1, 7)

        /** 日曜=1 始まりで1文字表示する。順序は [weekdayNumber] の値と対応。 */
        val WEEKDAY_SYMBOLS = listOf("日", "月", "火", "水", "木", "金", "土")

        /** 選べる目標の割合。 */
        val THRESHOLDS = listOf(50, 70, 90, 100)

        // Default rule: 19:00 every day at 100 percent, so it reminds whenever the goal has not
        // been reached.
        fun default(): ReminderRule = ReminderRule(
            minutes = 19 * 60,
            weekdays = ALL_WEEKDAYS,
            thresholdPercent = 100,
        )

        /** [java.time.DayOfWeek] を日曜=1 〜 土曜=7 に読み替える。 */
        fun weekdayNumber(day: DayOfWeek): Int = day.value % 7 + 1

        /** ルール群を1行の文字列として保存する形式。 */
        fun encode(rules: List<ReminderRule>): String =
            rules.joinToString(";") { rule ->
                listOf(rule.id, rule.minutes, rule.weekdays.sorted().joinToString(","), rule.thresholdPercent)
                    .joinToString("|")
            }

        fun decode(raw: String?): List<ReminderRule> {
            // Null or blank stored text yields an empty list.
            if (raw.isNullOrBlank()) return emptyList()
            // Example: the entry "abc|570|1,7|90" becomes id abc at 09:30, on Sunday and Saturday,
            // at 90 percent.
            return raw.split(";").mapNotNull { entry ->
                val parts = entry.split("|")
                if (parts.size != 4) return@mapNotNull null
                // Non-numeric minutes or minutes outside 0..1439 drop the whole entry.
                val minutes = parts[1].toIntOrNull()?.takeIf { it in 0..1439 } ?: return@mapNotNull null
                // The threshold is clamped instead of rejected: 150 becomes 100 and 0 becomes 1.
                val threshold = parts[3].toIntOrNull()?.coerceIn(1, 100) ?: return@mapNotNull null
                // An empty field gives an inactive rule; day numbers that do not parse or fall
                // outside 1..7 are dropped one by one.
                val weekdays = if (parts[2].isEmpty()) emptySet()
                else parts[2].split(",").mapNotNull { it.toIntOrNull() }.filter { it in 1..7 }.toSet()
                // The stored id is reused, so a rule keeps its identity through encode and decode.
                ReminderRule(
                    id = parts[0],
                    minutes = minutes,
                    weekdays = weekdays,
                    thresholdPercent = threshold,
                )
            }
        }
    }
}
