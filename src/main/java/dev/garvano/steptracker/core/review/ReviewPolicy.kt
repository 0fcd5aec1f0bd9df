/*
 * Decides whether to show an in-app review prompt, using only values the caller passes in. It
 * reads no clock and no store of its own. isEligible blocks the prompt on too few usage days, on
 * an earlier visit to the store, or when the last prompt was too recent. crossedGoal flags only
 * the one update where steps first reach the goal.
 */
package dev.garvano.steptracker.core.review

import java.time.Duration
import java.time.Instant

/**
 * アプリ内レビュープロンプトを出してよいかの判定を、外部APIに依存しない
 * 純粋ロジックとして切り出している。出す条件・抑制条件をここに集約する。
 */
object ReviewPolicy {
    /** 最小の起動日数。これ未満は出さない。 */
    const val minOpenDays = 10

    /** 同一ユーザーへ繰り返し出さないための最小間隔（~4 か月）。 */
    const val minIntervalDays = 120L

    /**
     * 今プロンプトを出してよいか。すべて満たすときのみ true。
     * - [openDayCount]: 起動日数。[minOpenDays] 未満は抑制。
     * - [openedWriteReview]: ストアへ遷移した履歴があれば抑制。
     * - [lastAskedAt]: 直近に出した時刻。[minIntervalDays] 日未満なら出さない。
     */
    fun isEligible(
        openDayCount: Int,
        openedWriteReview: Boolean,
        lastAskedAt: Instant?,
        now: Instant,
    ): Boolean {
        if (openDayCount < minOpenDays) return false
        if (openedWriteReview) return false
        if (lastAskedAt != null) {
            val elapsed = Duration.between(lastAskedAt, now)
            // Exactly 120 days elapsed is allowed, and so is anything longer. If lastAskedAt is
            // later than now, the duration is negative, so the prompt stays blocked.
            if (elapsed < Duration.ofDays(minIntervalDays)) return false
        }
        return true
    }

    /**
     * 目標達成の有意味イベントか。歩数が目標未満から目標以上へちょうど跨いだ
     * 瞬間だけ true。前回値が無い（[old]==null）ときは出さない。目標未設定（goal<=0）も出さない。
     */
    fun crossedGoal(old: Int?, newSteps: Int, goal: Int): Boolean {
        if (goal <= 0) return false
        if (old == null) return false
        return old < goal && newSteps >= goal
    }
}
