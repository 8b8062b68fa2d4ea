package com.garnetia

import android.app.Application
import android.os.Looper
import com.garnetia.Utils.SharedPrefUtils
import org.junit.After
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the areas' tests share: the test's application and prefs, the main looper, and Koin stopped after each test. */
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPrefUtils get() = SharedPrefUtils(app)

    @After
    fun stopDi() {
        stopKoin()
    }

    /** Runs the main looper's due work, after `ms` of its time when given. */
    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
