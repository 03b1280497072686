package org.telnovio.radiogo

import android.app.Application
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/// Owns the catalog's lifecycle: loads the cache at start, downloads when
/// stale, and hands screens a query API that always runs off the main
/// thread.
object StationList {
    enum class State { LOADING, READY, FAILED }

    var state: State = State.LOADING
        private set

    // Single worker, so downloads can never overlap themselves either.
    private val worker = Executors.newSingleThreadExecutor()

    // Screen queries run strictly in the order the screens issued them,
    // fully off the main thread.
    private val queries = Executors.newSingleThreadExecutor()

    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<() -> Unit>()
    private var running = false

    /// Cache load and any network refresh share ONE worker queue.
    fun load(app: Application) {
        // A second call is ignored while a load is queued or running; the flag is cleared only at
        // the end of the worker task.
        if (running) return
        running = true
        // A retry after FAILED shows LOADING again before the work starts.
        if (state == State.FAILED) { state = State.LOADING; changed() }
        val dir = app.filesDir
        worker.execute {
            // The cache is read only once; later loads go straight to the staleness check. A good
            // cache makes screens READY before any download finishes.
            if (!Catalog.ready) {
                if (Catalog.loadCache(dir)) {
                    main.post { state = State.READY; changed() }
                }
            }
            if (Catalog.needsRefresh(dir)) {
                // Any exception from the download counts as a failed refresh.
                val ok = try { Catalog.download(dir, "RadioGo-Android/1.2.0") } catch (_: Exception) { false }
                main.post {
                    // A failed refresh still leaves the cached catalog usable:
                    // only fail the UI when there is nothing at all to show
                    // (a stale cache stays READY).
                    state = if (ok || Catalog.ready) State.READY else State.FAILED
                    changed()
                }
            } else {
                main.post { state = State.READY; changed() }
            }
            running = false
        }
    }

    /// Run a catalog query off the main thread; results return on main.
    fun <T> query(work: () -> T, done: (T) -> Unit) {
        queries.execute {
            // Work runs on the query thread. The callback is posted to main, so it may run after
            // the caller has gone.
            val result = work()
            main.post { done(result) }
        }
    }

    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }
    /**
     * Iterate a copy, so a listener may unlisten from inside its own callback.
     */
    private fun changed() { listeners.toList().forEach { it() } }
}
