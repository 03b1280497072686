/*
 * Keeps the app's persisted user data. Favorites and play history are stored as
 * one-station-per-line text files in filesDir, and every other setting is a SharedPreferences key
 * that is read or written on each property access. A single process-wide instance is created
 * lazily from the application context. Each list mutation replaces the whole list, writes it
 * through save's temp-file-then-rename step and notifies listeners. User edits to favorites also
 * invoke onFavoritesEdited, which replaceFavorites skips. Preference setters use apply(), so those
 * writes finish in the background.
 */
package org.telnovio.radiogo

import android.content.Context
import java.io.File

class Store private constructor(context: Context) {
    companion object {
        @Volatile private var instance: Store? = null

        /**
         * The volatile read skips locking once the instance exists. The second check inside
         * synchronized stops two racing threads from building two instances. Storing
         * applicationContext keeps the singleton from holding on to whatever context the caller
         * passed.
         */
        fun get(context: Context): Store = instance ?: synchronized(this) {
            instance ?: Store(context.applicationContext).also { instance = it }
        }
    }

    private val dir = context.filesDir
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * A missing file yields the single default favorite, but an existing empty file yields an
     * empty list, so removing every favorite persists across restarts.
     */
    var favorites: List<Station> = load("favorites.txt") ?: listOf(Station.SHINE_RADIO)
        private set
    var history: List<Station> = load("history.txt") ?: emptyList()
        private set

    /// Called whenever the favorites list is edited by the user.
    var onFavoritesEdited: (() -> Unit)? = null

    /**
     * changed() iterates over a copy, so a listener may unlisten itself during notification
     * without disturbing the loop.
     */
    private val listeners = mutableListOf<() -> Unit>()
    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }
    private fun changed() { listeners.toList().forEach { it() } }

    /**
     * Matching uses sameAs rather than equality, so a station counts as a duplicate in whatever
     * way Station defines it.
     */
    fun isFavorite(s: Station): Boolean = favorites.any { it.sameAs(s) }

    fun addFavorite(s: Station) {
        // Adding a station that is already present is a no-op, with no save and no notification.
        if (isFavorite(s)) return
        favorites = favorites + s
        saveFavorites()
    }

    fun removeFavorite(s: Station) {
        // Saves and notifies even when no favorite matched.
        favorites = favorites.filterNot { it.sameAs(s) }
        saveFavorites()
    }

    /**
     * Returns false and changes nothing if the station is absent or the target index is out of
     * range. For example, with three favorites, moving the last one by +1 gives index 3 and is
     * rejected.
     */
    fun moveFavorite(s: Station, by: Int): Boolean {
        val from = favorites.indexOfFirst { it.sameAs(s) }
        val to = from + by
        if (from < 0 || to < 0 || to >= favorites.size) return false
        val mutable = favorites.toMutableList()
        // The item is removed first and then inserted at the original-index target. For example,
        // moving A by +1 in [A,B,C] gives [B,C], then [B,A,C].
        mutable.add(to, mutable.removeAt(from))
        favorites = mutable
        saveFavorites()
        return true
    }

    private fun saveFavorites() {
        save("favorites.txt", favorites)
        changed()
        onFavoritesEdited?.invoke()
    }

    /// Adopt an authoritative list.
    /// Does NOT fire onFavoritesEdited — this is not a user edit.
    fun replaceFavorites(list: List<Station>) {
        favorites = list
        save("favorites.txt", favorites)
        changed()
    }

    fun addHistory(s: Station) {
        // Puts the newest play first, drops earlier plays of the same station and keeps at most
        // 100 entries.
        history = (listOf(s) + history.filterNot { it.sameAs(s) }).take(100)
        save("history.txt", history)
        changed()
    }

    fun clearHistory() {
        history = emptyList()
        save("history.txt", history)
        changed()
    }

    /**
     * The setter clamps to 0..1, so 1.5 is stored as 1.0. Reads default to full volume.
     */
    var volume: Float
        get() = prefs.getFloat("volume", 1f)
        set(v) { prefs.edit().putFloat("volume", v.coerceIn(0f, 1f)).apply() }

    fun getStartLastOnOpen(): Boolean = prefs.getBoolean("start_last", false)
    fun setStartLastOnOpen(on: Boolean) { prefs.edit().putBoolean("start_last", on).apply() }

    /**
     * A stored line that Station.fromLine cannot parse reads back as null, just like a missing
     * value.
     */
    var lastStation: Station?
        get() = prefs.getString("last_station", null)?.let { Station.fromLine(it) }
        set(s) { prefs.edit().putString("last_station", s?.toLine()).apply() }

    /// Alarm: off by default; station and time are remembered even while off.
    var alarmOn: Boolean
        get() = prefs.getBoolean("alarm_on", false)
        set(v) { prefs.edit().putBoolean("alarm_on", v).apply() }
    /// Minute of day.
    var alarmMinutes: Int
        get() = prefs.getInt("alarm_minutes", 6 * 60)
        set(v) { prefs.edit().putInt("alarm_minutes", v).apply() }
    var alarmStation: Station?
        get() = prefs.getString("alarm_station", null)?.let { Station.fromLine(it) }
        set(v) { prefs.edit().putString("alarm_station", v?.toLine()).apply() }

    /// Remembered "where am I" for the weather.
    var weatherPlace: Weather.Place?
        get() = Weather.Place.fromLine(prefs.getString("weather_place", null))
        set(v) { prefs.edit().putString("weather_place", v?.toLine()).apply() }

    /// Last forecast, with its place name and freshness time.
    var weatherJson: String?
        get() = prefs.getString("weather_json", null)
        set(v) { prefs.edit().putString("weather_json", v).apply() }
    var weatherPlaceName: String
        get() = prefs.getString("weather_place_name", "") ?: ""
        set(v) { prefs.edit().putString("weather_place_name", v).apply() }
    var weatherTime: Long
        get() = prefs.getLong("weather_time", 0L)
        set(v) { prefs.edit().putLong("weather_time", v).apply() }

    /// TelnoVio Sync: display name.
    var syncName: String
        get() = prefs.getString("sync_name", "") ?: ""
        set(v) { prefs.edit().putString("sync_name", v).apply() }
    /// TelnoVio Sync: the sharing password.
    var syncPin: String
        get() = prefs.getString("sync_pin", "") ?: ""
        set(v) { prefs.edit().putString("sync_pin", v).apply() }
    /// Pause/resume auto-sync.
    var syncStopped: Boolean
        get() = prefs.getBoolean("sync_stopped", false)
        set(v) { prefs.edit().putBoolean("sync_stopped", v).apply() }
    /// Last-applied sync baseline, stored as a newline-joined blob.
    var syncBase: Set<String>?
        get() = prefs.getString("sync_base", null)?.split('\n')?.filter { it.isNotEmpty() }?.toSet()
        set(v) { prefs.edit().putString("sync_base", v?.joinToString("\n")).apply() }

    /// What has been seen: the newest news tag and the last update check time.
    var newsSeen: String
        get() = prefs.getString("news_seen", "") ?: ""
        set(v) { prefs.edit().putString("news_seen", v).apply() }
    var lastUpdateCheck: Long
        get() = prefs.getLong("update_check", 0)
        set(v) { prefs.edit().putLong("update_check", v).apply() }

    /**
     * Returns null only when the file is absent, which lets callers choose a default. Lines that
     * fromLine rejects are silently dropped.
     */
    private fun load(name: String): List<Station>? {
        val file = File(dir, name)
        if (!file.exists()) return null
        return file.readLines().mapNotNull { Station.fromLine(it) }
    }

    // Write to a side file first, then move it over the real one.
    private fun save(name: String, list: List<Station>) {
        // Writing to "<name>.new" first means an interrupted write leaves the previous file
        // untouched.
        val tmp = File(dir, "$name.new")
        tmp.writeText(list.joinToString("\n") { it.toLine() } + "\n")
        val dst = File(dir, name)
        // If renaming over the existing file fails, the destination is deleted and the rename is
        // tried once more.
        if (!tmp.renameTo(dst)) { dst.delete(); tmp.renameTo(dst) }
    }
}
