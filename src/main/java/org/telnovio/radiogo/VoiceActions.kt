/*
 * Turns a list of heard phrases into one chosen command, carries it out through the player, store
 * and weather helpers, and answers aloud through say. In run, the first lambda given to
 * StationList.query parses every phrase and picks a Plan. The second lambda passes that Plan to
 * act, unless the activity is finishing. act dispatches on the command kind, using play,
 * minutesText and weather as helpers. AppStations gives the parser favorites, history and catalog
 * lookups, and each catalog lookup returns an empty list while the catalog is not ready.
 */
package org.telnovio.radiogo

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.roundToInt

/**
 * Turns heard voice commands into actions and answers through [MainActivityBase.say].
 */
object VoiceActions {

    fun run(activity: MainActivityBase, heard: List<String>) {
        val app = activity.applicationContext
        val stations = AppStations(app)
        // The catalog is only looked up when a "play X" command is actually heard.
        StationList.query({
            // Every heard phrase is parsed up front. If heard is empty, cmds is empty and the
            // fallback below yields Unknown with an empty text.
            val cmds = heard.map { Voice.parse(it) }
            // Pick the most useful heard form, not simply the first one.
            var plan: Plan? = null
            // Example: for the phrases "play jazz" then "stop", an unsure match for jazz is kept
            // as the plan. Stop then reaches the else branch, leaves the plan alone because it
            // already has a station, and ends the loop.
            for (c in cmds) {
                if (c is Voice.Cmd.Unknown) continue
                if (c is Voice.Cmd.Play) {
                    // An exception thrown by the lookup counts the same as no match.
                    val f = try { Voice.find(c.what, stations) } catch (e: Exception) { null }
                    // A sure match takes over and ends the search. An unsure match is kept only if
                    // no match was chosen yet. A Play with no match is kept only as a fallback.
                    if (f != null && (f.sure || plan?.found == null)) { plan = Plan(c, f); if (f.sure) break }
                    if (plan == null) plan = Plan(c, null)
                } else {
                    // A non-Play command replaces the plan only when no station has been found.
                    // Either way, the search ends at the first non-Play command.
                    if (plan == null || plan.found == null) plan = Plan(c, null)
                    break
                }
            }
            plan ?: Plan(cmds.firstOrNull() ?: Voice.Cmd.Unknown(""), null)
        }, { plan ->
            if (!activity.isFinishing) act(activity, plan.cmd, plan.found)
        })
    }

    /**
     * found is null for every non-Play command and for a Play command that matched nothing.
     */
    private class Plan(val cmd: Voice.Cmd, val found: Voice.Found?)

    private fun act(activity: MainActivityBase, cmd: Voice.Cmd, found: Voice.Found?) {
        val store = Store.get(activity)
        when (cmd) {
            // Stop only toggles when the player is on, so it never starts playback. It still says
            // "Stopped." when nothing was playing.
            Voice.Cmd.Stop -> { if (PlayerHub.isOn) PlayerHub.toggle(activity); activity.say("Stopped.") }
            Voice.Cmd.Resume -> {
                if (!PlayerHub.isOn) PlayerHub.toggle(activity)
                // Name the station that is now playing.
                val s = PlayerHub.station ?: store.lastStation ?: store.favorites.firstOrNull() ?: Station.SHINE_RADIO
                activity.say("Playing ${s.name}.")
            }
            Voice.Cmd.VolumeUp, Voice.Cmd.VolumeDown -> {
                val step = if (cmd == Voice.Cmd.VolumeUp) .10f else -.10f
                // Example: a volume of 0.95 plus 0.10 is clamped to 1.0 and announced as 100
                // percent. A volume of 0.05 minus 0.10 becomes 0.
                val v = (PlayerHub.volume + step).coerceIn(0f, 1f)
                PlayerHub.setVolume(activity, v)
                activity.say("Volume ${(v * 100).roundToInt()} percent.")
            }
            Voice.Cmd.RecordStart -> {
                // Recording starts only when nothing is being recorded and a station is set.
                if (PlayerHub.recording) activity.say("Already recording.")
                else if (PlayerHub.station == null) activity.say("Play a station first.")
                else PlayerHub.toggleRecording(activity)
            }
            Voice.Cmd.RecordStop -> {
                if (PlayerHub.recording) PlayerHub.toggleRecording(activity)
                else activity.say("Not recording.")
            }
            Voice.Cmd.WhatsPlaying -> activity.say(
                if (PlayerHub.station == null) "Nothing is playing." else PlayerHub.summary())
            Voice.Cmd.Weather -> weather(activity)
            Voice.Cmd.Last -> {
                // The stored last station wins. The first history entry is used only when there is
                // no stored last station.
                val s = store.lastStation ?: store.history.firstOrNull()
                if (s == null) activity.say("Nothing was played yet.")
                else play(activity, s)
            }
            Voice.Cmd.Next -> {
                // Skipping depends on PlayerHub.canSkip, so the reply explains how to enable it.
                if (PlayerHub.canSkip) { PlayerHub.next(activity); activity.say("Next favorite.") }
                else activity.say("Next and previous go through your favorites: play a favorite first.")
            }
            Voice.Cmd.Previous -> {
                if (PlayerHub.canSkip) { PlayerHub.previous(activity); activity.say("Previous favorite.") }
                else activity.say("Next and previous go through your favorites: play a favorite first.")
            }
            is Voice.Cmd.Sleep -> {
                PlayerHub.sleep(activity, cmd.minutes)
                // A minute count of zero is answered as the timer being off. Any other count is
                // spoken through minutesText.
                activity.say(if (cmd.minutes == 0) "Sleep timer off."
                             else "The radio stops in ${minutesText(cmd.minutes)}.")
            }
            is Voice.Cmd.Favorite -> {
                val favs = store.favorites
                // The spoken number counts from one. getOrNull returns null for 0, a negative
                // number or a number past the end. For example, asking for favorite 4 with 3
                // favorites says "You have 3 favorites."
                val s = favs.getOrNull(cmd.number - 1)
                if (s != null) play(activity, s)
                else activity.say(if (favs.isEmpty()) "You have no favorites yet."
                                  else "You have ${favs.size} ${if (favs.size == 1) "favorite" else "favorites"}.")
            }
            is Voice.Cmd.Play -> {
                if (found == null) {
                    // Catalog.ready is checked when the command is acted on, so an empty result
                    // while loading gets a different reply from a real miss.
                    activity.say(if (!Catalog.ready)
                        "The station list is still loading. Try again in a moment."
                        else "No station called ${cmd.what} was found.")
                } else if (found.sure) {
                    play(activity, found.station)
                } else {
                    // Not certain: ask before playing.
                    MaterialAlertDialogBuilder(activity)
                        .setTitle("Did you mean ${found.station.label}?")
                        .setPositiveButton("Play") { _, _ -> play(activity, found.station) }
                        .setNegativeButton("No", null)
                        .show()
                }
            }
            is Voice.Cmd.Unknown -> {
                activity.say(if (cmd.heard.isNotBlank()) "I heard: ${cmd.heard}. ${Voice.EXAMPLES}" else Voice.EXAMPLES)
            }
        }
    }

    /**
     * Playing a station announces its label, while Resume announces its name.
     */
    private fun play(activity: MainActivityBase, s: Station) {
        PlayerHub.play(activity, s)
        activity.say("Playing ${s.label}.")
    }

    private fun minutesText(min: Int): String {
        // Whole hours are spoken as hours: 60 gives "1 hour" and 120 gives "2 hours", while 90
        // stays "90 minutes".
        if (min % 60 == 0) { val h = min / 60; return "$h ${if (h == 1) "hour" else "hours"}" }
        return "$min minutes"
    }

    /** Says the weather summary and today's line, from the cache when it is fresh, else after fetching it. */
    private fun weather(activity: MainActivityBase) {
        val app = activity.applicationContext
        val cached = Weather.cached(app)
        // The cache is used only when it exists and is also fresh.
        if (cached != null && Weather.fresh(app)) {
            // The reply is the summary, followed by ". " and the line for the first day when there
            // is one. With no days, only the summary is said.
            activity.say(cached.summary + (cached.days.firstOrNull()?.let { ". " + Weather.line(it, 0) } ?: ""))
            return
        }
        // Reading the weather never asks the user anything. If there is no place yet, say where to set one.
        val hasPlace = Store.get(app).weatherPlace != null ||
            app.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!hasPlace) { activity.say("Choose your place first: Browse, Weather."); return }
        activity.say("Getting the weather...")
        StationList.query({
            // A failed fetch turns into null, so the callback reports it instead of throwing.
            try { Weather.fetch(app) } catch (e: Exception) { null }
        }, { forecast ->
            if (!activity.isFinishing) {
                // The spoken text is built the same way as in the cached case above.
                if (forecast == null) activity.say("The weather could not be loaded. Check the internet.")
                else activity.say(
                    forecast.summary + (forecast.days.firstOrNull()?.let { ". " + Weather.line(it, 0) } ?: ""))
            }
        })
    }

    /** The parser looks stations up through this. */
    class AppStations(context: Context) : Voice.Stations {
        /**
         * The store is looked up once, but favorites and history are read from it on each access.
         */
        private val store = Store.get(context)
        override val favorites get() = store.favorites
        override val history get() = store.history
        /**
         * Catalog.ready is checked on every call, so the same object returns empty lists before
         * the catalog loads and real results after it.
         */
        override fun countries() = if (Catalog.ready) Catalog.countries() else emptyList()
        override fun genres() = if (Catalog.ready) Catalog.genres() else emptyList()
        override fun byCountry(code: String) = if (Catalog.ready) Catalog.byCountry(code) else emptyList()
        override fun byGenre(tag: String) = if (Catalog.ready) Catalog.byGenre(tag) else emptyList()
        override fun search(words: String) = if (Catalog.ready) Catalog.search(words) else emptyList()
        /**
         * An unknown place makes findPlace return null, which orEmpty turns into an empty list.
         */
        override fun byPlace(words: String): List<Station> =
            if (Catalog.ready) Catalog.findPlace(words)?.let { Catalog.stationsOf(it) }.orEmpty()
            else emptyList()
    }
}
