/*
 * Pins down when an app review may be requested: after enough days with the app opened, unless the
 * review was already opened or was asked for recently. It also pins down the goal-crossing moment
 * that can trigger the request.
 */
package dev.garvano.steptracker.core.review

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class ReviewPolicyTest {
    private val now = Instant.parse("2024-05-15T12:00:00Z")

    @Test
    fun eligibleAfterTenOpenDaysUnlessReviewedOrAskedRecently() {
        // askedDaysAgo becomes an instant that many days before now; a negative value puts the
        // last request in the future, which also blocks it.
        fun eligible(days: Int, opened: Boolean = false, askedDaysAgo: Long? = null) =
            ReviewPolicy.isEligible(days, opened, askedDaysAgo?.let { now.minus(Duration.ofDays(it)) }, now)
        // Nine days is too few and ten is enough; a request 119 days ago still blocks, while 120
        // days allows another.
        assertEquals(
            listOf(false, true, false, false, true, false),
            listOf(
                eligible(9),
                eligible(10),
                eligible(30, opened = true),
                eligible(30, askedDaysAgo = 119),
                eligible(30, askedDaysAgo = 120),
                eligible(30, askedDaysAgo = -1),
            ),
        )
    }

    @Test
    fun crossedGoalOnlyOnTheStepOverTheGoal() {
        // The result is true only when the previous count was below the goal and the new one
        // reaches it; an unknown previous count or a zero goal never counts.
        assertEquals(
            listOf(true, false, false, false, false),
            listOf(
                ReviewPolicy.crossedGoal(7_990, 8_010, 8_000),
                ReviewPolicy.crossedGoal(8_000, 8_100, 8_000),
                ReviewPolicy.crossedGoal(null, 9_000, 8_000),
                ReviewPolicy.crossedGoal(7_000, 7_500, 8_000),
                ReviewPolicy.crossedGoal(0, 10, 0),
            ),
        )
    }
}
