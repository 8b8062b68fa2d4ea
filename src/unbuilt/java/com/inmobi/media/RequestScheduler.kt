/*
 * Sends each request to a high-priority or normal executor chosen by its priority and runs it
 * after a delay given in milliseconds; pending requests sit in a thread-safe shared set.
 */
package com.inmobi.media

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Schedules requests on the executor that matches their priority.
 */
internal object RequestScheduler {
    /**
     * A set backed by a ConcurrentHashMap, so threads can add and remove entries without extra
     * locking.
     */
    val pendingRequests: MutableSet<ScheduledRequest<*>> =
        Collections.newSetFromMap(ConcurrentHashMap<ScheduledRequest<*>, Boolean>())

    fun schedule(request: ScheduledRequest<*>, delayMillis: Long) {
        // This when has no else branch, so a new Priority value will not compile until it gets a
        // branch here.
        val executor = when (request.priority) {
            Priority.HIGH -> ExecutorProvider.highPriorityExecutor.value
            Priority.NORMAL -> ExecutorProvider.normalExecutor.value
        }

        executor.schedule(
            RequestRunnable(request) { },
            delayMillis,
            TimeUnit.MILLISECONDS,
        )
    }
}
