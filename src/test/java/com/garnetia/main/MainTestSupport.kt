package com.garnetia.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (and gives background threads time) until [done] holds or 5 s pass. */
fun waitUntil(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 5_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    return done()
}

/** Advances the main looper's clock, running what comes due. */
fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Every activity [activity] started since the last call, in order. */
fun drainStarted(activity: Activity): List<Intent> =
    generateSequence { shadowOf(activity).nextStartedActivity }.toList()

/** The first intent [activity] started for [target], asserting there is one. */
fun started(activity: Activity, target: Class<*>): Intent {
    val all = drainStarted(activity)
    val found = all.firstOrNull { it.component?.className == target.name }
    assertNotNull("${target.simpleName} not started; started: ${all.map { it.component?.className ?: it.action }}", found)
    return found!!
}
