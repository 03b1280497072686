package org.telnovio.radiogo

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

// Runs work on a worker thread and hands its result to done on the UI thread.
object Net {
    private val pool = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())

    /**
     * There is one worker thread, so jobs run one at a time in the order given. If work throws,
     * done is never called.
     */
    fun <T> bg(work: () -> T, done: (T) -> Unit) {
        pool.execute {
            val result = work()
            ui.post { done(result) }
        }
    }
}
