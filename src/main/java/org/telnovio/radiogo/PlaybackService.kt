/*
 * Plays radio streams through one ExoPlayer, wrapped when possible by a CastPlayer that moves
 * playback between the phone and a Cast device, and exposes it to controllers through a forwarding
 * player inside a MediaSession. Stations travel as MediaItems whose extras carry the station's
 * line, so toStation can rebuild them for history, alarms and recording. One listener retries
 * failed streams with a growing delay and clears the retry and failure flags once playback runs or
 * the item changes. After each change, updateStatus publishes the status text, sleep time left and
 * recording flag as session extras, while message broadcasts one-off texts as a custom command.
 * The sleep timer and pending retries share one main-thread handler, which is emptied when the
 * task is removed or the service is destroyed.
 */
package org.telnovio.radiogo

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.cast.Cast
import androidx.media3.cast.CastPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

/** Make a playable item out of a station: its link, the stream type, and
 *  the station's own line in the extras, so it can be read back whole. */
fun Station.toMediaItem() = MediaItem.Builder()
    .setMediaId(url)
    .setUri(url)
    .setMimeType(streamType(url))
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(name)
            .setArtist(country)
            .setStation(name)
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setExtras(Bundle().apply {
                // The whole line is kept so toStation can rebuild the Station from it rather than
                // only from the title and link.
                putString(EXTRA_LINE, toLine())
            })
            .build())
    .build()

/** Read the station back from an item, first from its saved line. */
fun MediaItem.toStation(): Station? {
    // A missing extra, or a line that fromLine cannot read, falls through to the link check below.
    val saved = mediaMetadata.extras?.getString(EXTRA_LINE)
    if (saved != null) Station.fromLine(saved)?.let { return it }
    // Otherwise a plain stream link, named by its title or by the link.
    return if (mediaId.startsWith("http"))
        Station(mediaMetadata.title?.toString() ?: mediaId, mediaId)
    else null
}

/** An item without a playback link gets its media id as the link. */
private fun MediaItem.withLink()
= if (localConfiguration != null) this
  else buildUpon().setUri(mediaId)
       .setMimeType(streamType(mediaId)).build()

/** By the link, since nothing else is known. */
fun streamType(url: String): String {
    val l = url.lowercase()
    return when {
        ".m3u8" in l -> "application/x-mpegURL"
        "aac" in l -> "audio/mp4a-latm"
        ".ogg" in l || "vorbis" in l -> "audio/ogg"
        else -> "audio/mpeg"
    }
}

/**
 * toMediaItem writes and toStation reads under this same key, so both must change together.
 */
private const val EXTRA_LINE = "station"

/** Foreground playback service: plays streams locally or on a Cast device and handles the app's session commands. */
class PlaybackService : MediaSessionService() {

    private lateinit var exo: ExoPlayer
    /**
     * Either a CastPlayer around exo or, when building it throws, exo itself; onDestroy relies on
     * this identity to release exo only once.
     */
    private lateinit var cast: Player
    private lateinit var player: RadioPlayer
    private var session: MediaSession? = null
    private lateinit var store: Store
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Consecutive playback errors; reset when playback runs or the item changes.
     */
    private var retries = 0
    /**
     * True while a delayed retry is pending; clearing it makes that retry do nothing when it
     * fires.
     */
    private var reconnecting = false
    private var failed = false
    /**
     * elapsedRealtime deadline of the sleep timer; 0 means no timer is set.
     */
    private var sleepAt = 0L
    /**
     * Non-null exactly while a recording is running or has not yet reported done.
     */
    private var recorder: Recorder? = null

    override fun onCreate() {
        super.onCreate()
        store = Store.get(this)

        // The true passed with the audio attributes lets ExoPlayer handle audio focus, and the
        // network wake mode keeps the device awake while streaming.
        exo = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true) // headphones unplugged → pause
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        exo.volume = store.volume
        // With a favorites list loaded, skipping past the last station wraps to the first.
        exo.repeatMode = Player.REPEAT_MODE_ALL

        cast = try {
            CastPlayer.Builder(this).setLocalPlayer(exo).build()
        } catch (e: Exception) {
            exo
        }

        // The session sees RadioPlayer, so pause and play from any controller go through its
        // overrides below.
        player = RadioPlayer(cast)
        cast.addListener(listener)
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).setChannelName(R.string.notification_channel).build()
                .also { it.setSmallIcon(R.drawable.ic_notification) },
        )
        session = MediaSession.Builder(this, player)
            .setCallback(callback)
            .setSessionActivity(MainActivity.pendingIntent(this))
            .build()
        session?.let { addSession(it) }
        // Publishes a first status so controllers connecting early see one.
        updateStatus()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_ALARM) {
            // Falls back from the chosen alarm station to the first favorite, then to the built-in
            // default.
            val station = store.alarmStation ?: store.favorites.firstOrNull() ?: Station.SHINE_RADIO
            playStation(station)
            // Schedules the next alarm after this one has fired.
            Alarm.schedule(this)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // App swiped from recents → stop everything.
        handler.removeCallbacksAndMessages(null)
        sleepAt = 0L
        recorder?.stop()
        recorder = null
        cast.stop()
        // Clearing the items leaves nothing for a later play call to resume.
        cast.clearMediaItems()
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        recorder?.stop()
        session?.release()
        session = null
        // When the Cast player could not be built, cast is exo and is released just below.
        if (cast !== exo) try { cast.release() } catch (_: Exception) {}
        exo.release()
        super.onDestroy()
        // Make sure no media notification lingers after the service is gone.
        getSystemService(NotificationManager::class.java)?.cancelAll()
    }

    // --- player that reports the current item's metadata ---

    private inner class RadioPlayer(p: Player) : ForwardingPlayer(p) {
        /**
         * Time of the last pause; 0 means playback has not been paused since the last play.
         */
        private var pausedAt = 0L

        override fun getMediaMetadata(): MediaMetadata =
            cast.currentMediaItem?.mediaMetadata ?: MediaMetadata.EMPTY

        override fun pause() {
            pausedAt = SystemClock.elapsedRealtime()
            // Drops any retry still pending, so a user's pause is not undone by a reconnect.
            reconnecting = false
            super.pause()
        }

        override fun play() {
            failed = false
            // Live radio: after a long pause, reconnect to live instead of stale buffer.
            if (pausedAt > 0 && SystemClock.elapsedRealtime() - pausedAt > 3000) cast.stop()
            pausedAt = 0
            // After a stop, a failure or the sleep timer the player is idle and must be prepared
            // before it can play.
            if (cast.playbackState == Player.STATE_IDLE) cast.prepare()
            super.play()
        }

        override fun setVolume(volume: Float) {
            super.setVolume(volume)
            // Only the phone's own volume is saved; a Cast device's volume is not.
            if (castName() == null) store.volume = volume
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // After the sixth failed retry, the branch below stops playback and reports the
            // station as unreachable.
            if (retries < MAX_RETRIES) {
                retries++
                reconnecting = true
                updateStatus()
                // Backoff grows linearly: 2 s, 4 s, … up to 12 s on the sixth retry. The
                // reconnecting check drops a retry that is still pending after playback resumed, the
                // station changed or the user stopped it.
                handler.postDelayed({
                    if (reconnecting) {
                        cast.prepare()
                        cast.play()
                    }
                }, 2000L * retries)
            } else {
                reconnecting = false
                failed = true
                cast.stop()
                updateStatus()
            }
        }

        override fun onEvents(p: Player, events: Player.Events) {
            // Any event batch while playing resets the counters, so a stream that recovers gets
            // all six retries again next time.
            if (p.isPlaying) {
                retries = 0
                reconnecting = false
                failed = false
            }
            updateStatus()
        }

        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {
            val device = castName()
            message(if (device != null) "Casting to $device." else "Playing on this phone.")
            updateStatus()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            retries = 0
            reconnecting = false
            failed = false
            // A recording belongs to one station, so switching stations ends it.
            if (recorder != null) stopRecording()
            // Items that cannot be turned back into a station are not added to history.
            mediaItem?.toStation()?.let {
                store.addHistory(it)
                store.lastStation = it
            }
        }
    }

    // --- sleep timer / recorder / status messages ---

    private val sleepRunnable = Runnable {
        sleepAt = 0
        cast.pause()
        // Stopping after the pause drops the stream connection, and sleepAt is already 0 so the
        // status shows no timer.
        cast.stop()
        updateStatus()
    }

    private fun setSleep(minutes: Int) {
        // Any earlier timer is cancelled first, so minutes of 0 or less just clears it.
        handler.removeCallbacks(sleepRunnable)
        sleepAt = 0
        if (minutes > 0) {
            // For 30 minutes the deadline is now plus 1,800,000 ms; the Long literal keeps the
            // product from overflowing Int.
            sleepAt = SystemClock.elapsedRealtime() + minutes * 60_000L
            handler.postDelayed(sleepRunnable, minutes * 60_000L)
        }
        updateStatus()
    }

    private fun toggleRecording() {
        if (recorder != null) {
            recorder?.stop()
            recorder = null
            updateStatus()
            return
        }
        val station = cast.currentMediaItem?.toStation()
        if (station == null) {
            message("Play a station first.")
            return
        }
        val rec = Recorder(this, station) { text ->
            handler.post {
                if (recorder?.done == true) recorder = null
                updateStatus()
                message(text)
            }
        }
        recorder = rec
        rec.start()
        updateStatus()
    }

    private fun stopRecording() {
        recorder?.stop()
        recorder = null
        updateStatus()
    }

    // --- user commands (custom session commands from the UI) ---

    private val callback = object : MediaSession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Controllers may send these three actions; CMD_MESSAGE is not added because only the
            // service sends it.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(SessionCommand(CMD_SLEEP, Bundle.EMPTY))
                .add(SessionCommand(CMD_RECORD, Bundle.EMPTY))
                .add(SessionCommand(CMD_REFRESH, Bundle.EMPTY))
                .build()
            return MediaSession.ConnectionResult.accept(commands, MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS)
        }

        override fun onPostConnect(session: MediaSession, controller: MediaSession.ControllerInfo) {
            updateStatus()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                // Without a minutes value getInt gives 0, which cancels the timer.
                CMD_SLEEP -> setSleep(args.getInt(KEY_MINUTES))
                CMD_RECORD -> toggleRecording()
                CMD_REFRESH -> updateStatus()
            }
            // Unknown actions are ignored but still answered with success.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            // "play <name>" from voice search — resolve the name to a station.
            val query = mediaItems.firstOrNull()?.requestMetadata?.searchQuery
            // A search query without a stream link is resolved off the calling path, and the
            // returned future completes when done runs.
            if (query != null && mediaItems.first().mediaId.startsWith("http").not()) {
                val settable = SettableFuture.create<MutableList<MediaItem>>()
                val stations = VoiceActions.AppStations(this@PlaybackService)
                StationList.query(
                    work = {
                        val command = Voice.parse("play $query")
                        when {
                            command is Voice.Cmd.Play && query.isNotBlank() ->
                                try { Voice.find(command.what, stations)?.station } catch (_: Exception) { null }
                            query.isBlank() -> store.lastStation ?: store.favorites.firstOrNull()
                            // Favorite number 1 maps to index 0; a number out of range gives null
                            // and so the default station.
                            command is Voice.Cmd.Favorite -> store.favorites.getOrNull(command.number - 1)
                            else -> store.lastStation
                        } ?: Station.SHINE_RADIO
                    },
                    done = { settable.set(mutableListOf(it.toMediaItem())) },
                )
                return settable
            }
            // Items with a stream link pass through; others get their media id as the link.
            return Futures.immediateFuture(mediaItems.map { it.withLink() }.toMutableList())
        }
    }

    // --- helpers ---

    private fun playStation(s: Station) {
        val favorites = store.favorites
        val index = favorites.indexOfFirst { it.sameAs(s) }
        // A favorite loads the whole favorites list starting at it, so next and previous move
        // through the favorites; any other station is played alone.
        if (index >= 0) cast.setMediaItems(favorites.map { it.toMediaItem() }, index, C.TIME_UNSET)
        else cast.setMediaItem(s.toMediaItem())
        cast.prepare()
        cast.play()
    }

    private fun castName(): String? {
        // Only remote playback has a device to name.
        if (cast.deviceInfo.playbackType != DeviceInfo.PLAYBACK_TYPE_REMOTE) return null
        return try {
            Cast.getSingletonInstance(this).currentCastSession?.castDevice?.friendlyName
        } catch (_: Exception) {
            null
        } ?: "a TV or speaker"
    }

    private fun status(): String {
        // Order sets priority: a failure outranks a pending reconnect, and buffering counts as
        // connecting only when play was requested.
        val base = when {
            failed -> STATUS_FAILED
            reconnecting -> STATUS_RECONNECTING
            cast.isPlaying -> STATUS_PLAYING
            cast.playWhenReady && cast.playbackState == Player.STATE_BUFFERING -> STATUS_CONNECTING
            else -> STATUS_STOPPED
        }
        val device = castName()
        // For a device named Kitchen this gives "Playing on Kitchen"; the failure text never gets
        // the device added.
        return if (device != null && base != STATUS_FAILED) "$base on $device" else base
    }

    /** Publish status + timers to the app via session extras. */
    private fun updateStatus() {
        // Called from onCreate before the session exists, where it does nothing.
        val current = session ?: return
        // Milliseconds left on the sleep timer, 0 when none is set.
        val sleepLeft = if (sleepAt > 0) sleepAt - SystemClock.elapsedRealtime() else 0L
        current.setSessionExtras(
            Bundle().apply {
                putString(KEY_STATUS, status())
                putLong(KEY_SLEEP_LEFT, sleepLeft)
                putBoolean(KEY_RECORDING, recorder != null)
            },
        )
    }

    private fun message(text: String) {
        // The text travels in the broadcast's arguments, not in the command's own extras.
        session?.broadcastCustomCommand(SessionCommand(CMD_MESSAGE, Bundle.EMPTY), Bundle().apply { putString(KEY_TEXT, text) })
    }

    companion object {
        const val ACTION_ALARM = "org.telnovio.radiogo.ALARM"
        /**
         * With delays of 2000 ms times the retry number, six retries wait 42 s in total before
         * giving up.
         */
        private const val MAX_RETRIES = 6

        /**
         * Values published under KEY_STATUS; a device name may be appended after " on ".
         */
        const val STATUS_PLAYING = "Playing"
        const val STATUS_CONNECTING = "Connecting"
        const val STATUS_RECONNECTING = "Reconnecting"
        const val STATUS_FAILED = "Can't be reached right now"
        const val STATUS_STOPPED = "Stopped"

        /**
         * Custom action names that controllers send and onCustomCommand matches.
         */
        const val CMD_SLEEP = "sleep"
        const val CMD_RECORD = "record"
        const val CMD_REFRESH = "refresh"
        const val CMD_MESSAGE = "message"

        /**
         * Keys of the command arguments and of the published session extras.
         */
        const val KEY_MINUTES = "minutes"
        const val KEY_STATUS = "status"
        const val KEY_SLEEP_LEFT = "sleep_left"
        const val KEY_RECORDING = "recording"
        const val KEY_TEXT = "text"
    }
}
