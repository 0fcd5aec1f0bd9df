/*
 * Builds a ReviewPromptStore from the context and calls its markOpenedWriteReview, suspending
 * until it finishes.
 */
package dev.garvano.steptracker.ui.settings

import android.content.Context
import dev.garvano.steptracker.data.settings.ReviewPromptStore

internal suspend fun markReviewOpened(context: Context) =
  ReviewPromptStore(context).markOpenedWriteReview()
