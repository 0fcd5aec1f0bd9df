/*
 * Turns Google Play services Task callbacks into suspend functions. Each extension suspends until
 * the task completes, then resumes with the result or throws the task's exception. When a failed
 * task carries no exception, it throws an IllegalStateException instead.
 */
package dev.garvano.steptracker.data

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun <T> Task<T>.awaitValue(): T = suspendCoroutine { continuation ->
    addOnCompleteListener { completed ->
        if (completed.isSuccessful) {
            continuation.resume(completed.result)
        } else {
            continuation.resumeWithException(
                completed.exception ?: IllegalStateException("Google Play services task failed"),
            )
        }
    }
}

/**
 * Task<Void> has no usable value, so this variant resumes with Unit and only signals success or
 * failure.
 */
suspend fun Task<Void>.awaitCompletion() {
    suspendCoroutine { continuation ->
        addOnCompleteListener { completed ->
            if (completed.isSuccessful) {
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(
                    completed.exception ?: IllegalStateException("Google Play services task failed"),
                )
            }
        }
    }
}
