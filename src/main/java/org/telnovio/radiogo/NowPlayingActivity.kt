/*
 * Shows full-screen controls for the playing station, or for Store's last station when nothing
 * plays. onCreate finds the views and wires each button to PlayerHub, Store or a dialog, then
 * calls update(). update() redraws every control from PlayerHub and Store state. It runs again
 * through onPlayerChanged and right after a favorite is toggled. Because current() falls back to
 * the last station, the name, favorite and share controls still work after playback stops.
 */
package org.telnovio.radiogo

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider

// Full-screen player controls for the playing station, or the last one played.
class NowPlayingActivity : MainActivityBase() {
    override val snackAnchor: View? get() = null

    private lateinit var name: TextView
    private lateinit var detail: TextView
    private lateinit var status: TextView
    private lateinit var play: MaterialButton
    private lateinit var previous: MaterialButton
    private lateinit var next: MaterialButton
    private lateinit var volume: Slider
    private lateinit var favorite: MaterialButton
    private lateinit var sleep: MaterialButton
    private lateinit var record: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_now_playing)
        val root = findViewById<View>(R.id.root)
        fitBars(root)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        setUpActions(toolbar)

        name = findViewById(R.id.np_name)
        detail = findViewById(R.id.np_detail)
        status = findViewById(R.id.np_status)
        play = findViewById(R.id.np_play)
        previous = findViewById(R.id.np_previous)
        next = findViewById(R.id.np_next)
        volume = findViewById(R.id.np_volume)
        favorite = findViewById(R.id.np_favorite)
        sleep = findViewById(R.id.np_sleep)
        record = findViewById(R.id.np_record)

        // Marks the station name as a heading, so screen readers can jump to it.
        ViewCompat.setAccessibilityHeading(name, true)

        play.setOnClickListener { PlayerHub.toggle(this) }
        previous.setOnClickListener { PlayerHub.previous(this) }
        next.setOnClickListener { PlayerHub.next(this) }

        volume.setLabelFormatter { "${it.toInt()}%" }
        // update() also sets the slider value; without the fromUser check, that write would be
        // sent back to PlayerHub.setVolume. Slider percent 0–100 becomes 0–1, so 45 sends 0.45.
        volume.addOnChangeListener { _, value, fromUser ->
            if (fromUser) PlayerHub.setVolume(this, value / 100f)
        }

        favorite.setOnClickListener {
            // With no playing or last station the tap does nothing; update() also disables the
            // button then.
            val station = current() ?: return@setOnClickListener
            val store = Store.get(this)
            if (store.isFavorite(station)) {
                store.removeFavorite(station)
                say("${station.name} removed from favorites.")
            } else {
                store.addFavorite(station)
                say("${station.name} added to favorites.")
            }
            PlayerHub.favoritesChanged(this)
            // Redraws the favorite text and icon at once to match the store.
            update()
        }

        sleep.setOnClickListener { Dialogs.sleepTimer(this) }

        record.setOnClickListener { PlayerHub.toggleRecording(this) }

        findViewById<MaterialButton>(R.id.np_share).setOnClickListener {
            current()?.let { shareStation(this, it) }
        }
        findViewById<MaterialButton>(R.id.np_report).setOnClickListener {
            // With no station, the listener is told to play one instead.
            current()?.let { OnlineDialogs.report(this, it) } ?: say("Play a station first.")
        }

        update()
    }

    /**
     * The playing station comes first; otherwise the last station kept in Store.
     */
    private fun current(): Station? = PlayerHub.station ?: Store.get(this).lastStation

    override fun onPlayerChanged() = update()

    private fun update() {
        val station = current()
        name.text = station?.name ?: "Nothing playing"
        // Empty parts are dropped, so country "France" with genres "jazz" gives "France · jazz",
        // and with empty genres just "France".
        detail.text = listOfNotNull(
            station?.country?.takeIf { it.isNotEmpty() },
            station?.genres?.takeIf { it.isNotEmpty() },
        ).joinToString(" · ")
        // Hidden when neither country nor genres has text, so no blank line is left.
        detail.visibility = if (detail.text.isNullOrEmpty()) View.GONE else View.VISIBLE

        // With no station in PlayerHub, the stopped status is shown whatever PlayerHub.status
        // holds.
        val line = if (PlayerHub.station == null) PlaybackService.STATUS_STOPPED else PlayerHub.status
        if (status.text.toString() != line) status.text = line

        val on = PlayerHub.isOn
        play.setIconResource(if (on) R.drawable.ic_stop else R.drawable.ic_play)
        play.contentDescription = getString(if (on) R.string.stop else R.string.play)

        val canSkip = PlayerHub.canSkip
        previous.isEnabled = canSkip
        next.isEnabled = canSkip

        // Snapped to five-percent steps; left alone while the slider is being dragged.
        if (!volume.isPressed)
            // Volume 0.43 gives 8.6, rounds to 9, times 5 is 45; 0.48 gives 9.6, rounds to 10, so
            // 50. The result is kept within the slider's 0–100 range.
            volume.value = ((Math.round(PlayerHub.volume * 20f) * 5f).coerceIn(0f, 100f))

        val starred = station != null && Store.get(this).isFavorite(station)
        favorite.text = getString(if (starred) R.string.remove_from_favorites else R.string.add_to_favorites)
        favorite.setIconResource(if (starred) R.drawable.ic_favorite else R.drawable.ic_favorite_border)
        // Disabled when current() has no station, matching the click handler's early return.
        favorite.isEnabled = station != null

        val left = PlayerHub.sleepMinutesLeft
        // Minutes show only while the timer runs; at zero the plain label returns.
        sleep.text = if (left > 0) "Sleep timer, $left minutes left" else getString(R.string.sleep_timer)

        record.text = getString(if (PlayerHub.recording) R.string.stop_recording else R.string.record)
        // Enabled while recording, so it can be stopped, or while playing, so it can be started.
        record.isEnabled = PlayerHub.recording || PlayerHub.isPlaying
    }
}
