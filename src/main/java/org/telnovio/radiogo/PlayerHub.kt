/*
 * Holds one MediaController connection to PlaybackService and exposes playback state and commands
 * to UI listeners. connect builds the controller asynchronously, and commands issued before it
 * exists wait in a queue that runs on the main executor once the connection completes. Status,
 * recording state and sleep time arrive as session extras. Both player events and extras changes
 * fan out through changed() to every registered Listener. A disconnect clears the controller, so
 * the next command reconnects.
 */
package org.telnovio.radiogo

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The bridge between the UI and playback. The UI only ever talks to the service
 * through a MediaController.
 * Everything here is safe to call before the service is ready: calls wait for the controller.
 */
object PlayerHub {
    interface Listener {
        fun onPlayerChanged() {}
        fun onMessage(text: String) {}
    }

    private val listeners = mutableListOf<Listener>()
    private var controller: MediaController? = null
    private var connecting: ListenableFuture<MediaController>? = null
    private val waiting = mutableListOf<(MediaController) -> Unit>()

    var status: String = PlaybackService.STATUS_STOPPED
        private set
    var recording: Boolean = false
        private set
    /**
     * Deadline on the elapsedRealtime clock in milliseconds; 0 means no sleep timer is set.
     */
    private var sleepEnds: Long = 0

    val isPlaying: Boolean get() = controller?.isPlaying == true
    val station: Station? get() = controller?.currentMediaItem?.toStation()
    val isOn: Boolean get() = controller?.playWhenReady == true && status != PlaybackService.STATUS_FAILED
    val volume: Float get() = controller?.volume ?: 1f
    val canSkip: Boolean get() = (controller?.mediaItemCount ?: 0) > 1

    val sleepMinutesLeft: Int
        get() {
            if (sleepEnds == 0L) return 0
            // Rounds up to whole minutes: 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2, and
            // a deadline already passed gives a negative value that is clamped to 0.
            return (((sleepEnds - SystemClock.elapsedRealtime()) + 60_000 - 1) / 60_000)
                .toInt().coerceAtLeast(0)
        }

    fun summary(): String {
        val s = station ?: return "Nothing playing"
        return "${s.label}. $status"
    }

    fun connect(context: Context) {
        // A call made while a connection is pending relies on that pending future; actions already
        // in waiting run when it completes.
        if (controller != null || connecting != null) return
        val app = context.applicationContext
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future = MediaController.Builder(app, token)
            .setListener(controllerListener)
            .buildAsync()
        connecting = future
        future.addListener({
            connecting = null
            // If the connection fails, queued actions stay in waiting and connecting is null
            // again, so the next withController call retries connect and runs them on success.
            val c = try { future.get() } catch (_: Exception) { return@addListener }
            controller = c
            c.addListener(playerListener)
            // Asks the service to push its current extras, so status, recording and the sleep time
            // are filled in right after connecting.
            c.sendCustomCommand(SessionCommand(PlaybackService.CMD_REFRESH, Bundle.EMPTY), Bundle.EMPTY)
            // Runs over a copy, then clears the queue; new withController calls from here run at
            // once because controller is already set.
            waiting.toList().forEach { it(c) }
            waiting.clear()
            changed()
        }, ContextCompat.getMainExecutor(app))
    }

    // Run an action on the controller as soon as it exists.
    private fun withController(context: Context, action: (MediaController) -> Unit) {
        controller?.let { action(it); return }
        waiting.add(action)
        connect(context)
    }

    /**
     * Listener lists are copied before iterating, so a listener may add or remove itself during a
     * callback.
     */
    fun message(text: String) = listeners.toList().forEach { it.onMessage(text) }

    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    // Any change — from us or the engine — refreshes every screen.
    private fun changed() = listeners.toList().forEach { it.onPlayerChanged() }

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = changed()
    }

    private val controllerListener = object : MediaController.Listener {
        override fun onExtrasChanged(c: MediaController, extras: Bundle) {
            // A missing status key keeps the previous value, while recording and the sleep time
            // fall back to false and 0.
            status = extras.getString(PlaybackService.KEY_STATUS) ?: status
            recording = extras.getBoolean(PlaybackService.KEY_RECORDING)
            val left = extras.getLong(PlaybackService.KEY_SLEEP_LEFT)
            // Turns the remaining milliseconds into a local deadline, so sleepMinutesLeft counts
            // down without the service sending new extras.
            sleepEnds = if (left > 0) SystemClock.elapsedRealtime() + left else 0
            changed()
        }

        override fun onCustomCommand(
            c: MediaController, command: SessionCommand, args: Bundle
        ): ListenableFuture<SessionResult> {
            // Messages with missing or empty text are dropped; every custom command is answered
            // with success.
            if (command.customAction == PlaybackService.CMD_MESSAGE) {
                (args.getString(PlaybackService.KEY_TEXT) ?: "").takeIf { it.isNotEmpty() }?.let { text ->
                    listeners.toList().forEach { it.onMessage(text) }
                }
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onDisconnected(c: MediaController) {
            // With controller null, the next withController call queues its action and connects
            // again.
            controller = null
            changed()
        }
    }

    // --- Commands from the UI ---

    /** Play one station. If it's a favorite, queue all favorites so Next/Previous move the cursor. */
    fun play(context: Context, s: Station) = withController(context) { c ->
        val favorites = Store.get(context).favorites
        val index = favorites.indexOfFirst { it.sameAs(s) }
        if (index >= 0) {
            // Queues every favorite and starts at the chosen one, with C.TIME_UNSET as the default
            // start position.
            c.setMediaItems(favorites.map { it.toMediaItem() }, index, C.TIME_UNSET)
        } else {
            c.setMediaItem(s.toMediaItem())
        }
        c.prepare()
        c.play()
    }

    fun toggle(context: Context) = withController(context) { c ->
        if (c.playWhenReady && status != PlaybackService.STATUS_FAILED) {
            c.pause(); c.stop()
        } else if (c.mediaItemCount == 0) {
            // Fallback order when the queue is empty: the last station, then the first favorite,
            // then Station.SHINE_RADIO.
            val station = Store.get(context).lastStation
                ?: Store.get(context).favorites.firstOrNull()
                ?: Station.SHINE_RADIO
            // The controller already exists here, so this nested play call runs immediately rather
            // than being queued.
            play(context, station)
        } else {
            c.play()
        }
    }

    fun next(context: Context) = withController(context) { it.seekToNextMediaItem(); it.play() }
    fun previous(context: Context) = withController(context) { it.seekToPreviousMediaItem(); it.play() }

    fun setVolume(context: Context, v: Float) =
        withController(context) { it.volume = v.coerceIn(0f, 1f) }

    fun sleep(context: Context, minutes: Int) = withController(context) { c ->
        val args = Bundle().apply { putInt(PlaybackService.KEY_MINUTES, minutes) }
        c.sendCustomCommand(SessionCommand(PlaybackService.CMD_SLEEP, Bundle.EMPTY), args)
    }

    fun toggleRecording(context: Context) = withController(context) { c ->
        c.sendCustomCommand(SessionCommand(PlaybackService.CMD_RECORD, Bundle.EMPTY), Bundle.EMPTY)
    }

    /** Favorites changed: rewrite the service queue around the current station
     *  so the Next/Previous ring matches the new list. */
    fun favoritesChanged(context: Context) {
        // Does nothing when not connected or when nothing is loaded; unlike the commands, this is
        // not queued for later.
        val c = controller ?: return
        val current = station ?: return
        val favorites = Store.get(context).favorites
        val index = favorites.indexOfFirst { it.sameAs(current) }
        // Current station vanished from favorites: keep it standing, drop the rest of the queue.
        if (index < 0) {
            // Walks backward so that removing an item does not shift the indexes still to be
            // visited.
            for (i in c.mediaItemCount - 1 downTo 0) {
                if (i != c.currentMediaItemIndex) c.removeMediaItem(i)
            }
            return
        }
        val cur = c.currentMediaItemIndex
        // Trims the queue to just the current item at index 0, then rebuilds around it. Example:
        // favorites A,B,C,D with C current gives C, then A,B inserted in front, then D appended,
        // so C ends up at index 2.
        if (cur > 0) c.removeMediaItems(0, cur)
        if (c.mediaItemCount > 1) c.removeMediaItems(1, c.mediaItemCount)
        val prev = favorites.subList(0, index).map { it.toMediaItem() }
        val next = favorites.subList(index + 1, favorites.size).map { it.toMediaItem() }
        if (prev.isNotEmpty()) c.addMediaItems(0, prev)
        if (next.isNotEmpty()) c.addMediaItems(next)
    }
}
