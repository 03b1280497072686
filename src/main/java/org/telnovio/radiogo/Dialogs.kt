/*
 * Builds the app's pop-up choices with MaterialAlertDialogBuilder and the Material time picker,
 * each taking the activity as a and speaking its outcome through a.say. Choices are saved to the
 * Store from Store.get, and playback and alarm changes go to PlayerHub and Alarm; where a caller
 * passes done, it runs only after a choice has been saved. Search and update work goes to
 * StationList.query as a block plus a callback, and each block turns exceptions into null or a
 * failed Result so the callback decides what to say. The one piece of state, updating, keeps a
 * second update download from starting while one is running.
 */
package org.telnovio.radiogo

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat

/** The dialogs the radio shares between screens: sleep, alarm, add by link, weather place, updates. */
object Dialogs {

    /**
     * Lives in the object, so every activity shares it; it is set just before a download starts
     * and cleared first thing in that download's callback.
     */
    private var updating = false
    /**
     * Minutes offered by the sleep timer, in list order; a tap on row i passes SLEEP[i], and 0 is
     * shown as Off.
     */
    private val SLEEP = listOf(0, 15, 30, 45, 60, 90, 120)

    /** How long until the radio stops playing. */
    fun sleepTimer(a: MainActivityBase) {
        // Read once when the dialog opens, so the title does not count down while the dialog stays
        // open.
        val left = PlayerHub.sleepMinutesLeft
        val labels = SLEEP.map { if (it == 0) "Off" else "$it minutes" }.toTypedArray()
        MaterialAlertDialogBuilder(a)
            .setTitle(if (left > 0) "Sleep timer, $left minutes left" else "Sleep timer")
            .setItems(labels) { _, i ->
                PlayerHub.sleep(a, SLEEP[i])
                a.say(if (SLEEP[i] == 0) "Sleep timer off." else "The radio stops in ${SLEEP[i]} minutes.")
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** Picks the alarm's time. */
    fun alarmTime(a: MainActivityBase, done: () -> Unit) {
        val store = Store.get(a)
        // The stored time is minutes since midnight, split into hour and minute: 450 opens the
        // picker at hour 7, minute 30.
        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_12H)
            .setInputMode(MaterialTimePicker.INPUT_MODE_KEYBOARD)
            .setHour(store.alarmMinutes / 60)
            .setMinute(store.alarmMinutes % 60)
            .setTitleText("Alarm time")
            .build()
        picker.addOnPositiveButtonClickListener {
            // Back to minutes since midnight, so 7:30 is stored as 7 * 60 + 30 = 450; it is saved
            // first, then the alarm is rescheduled and spoken back, and done runs last.
            store.alarmMinutes = picker.hour * 60 + picker.minute
            Alarm.schedule(a)
            a.say("Alarm time ${Alarm.timeText(store.alarmMinutes)}.")
            done()
        }
        picker.show(a.supportFragmentManager, "alarm_time")
    }

    /** Picks the alarm's station, from the favorites. */
    fun alarmStation(a: MainActivityBase, done: () -> Unit) {
        val store = Store.get(a)
        val favs = store.favorites
        if (favs.isEmpty()) {
            a.say("Add a favorite first: the alarm plays one of your favorites."); return
        }
        // This is -1 when the saved alarm station is not among the favorites, and the list then
        // opens with no item checked.
        val checked = favs.indexOfFirst { it.sameAs(store.alarmStation) }
        MaterialAlertDialogBuilder(a)
            .setTitle("The alarm plays")
            .setSingleChoiceItems(favs.map { it.label }.toTypedArray(), checked) { d, i ->
                store.alarmStation = favs[i]
                a.say("The alarm plays ${favs[i].name}.")
                // The dialog is dismissed by hand because a tap in a single-choice list does not
                // close it.
                d.dismiss(); done()
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** On Android 12 and newer, offers to open the exact-alarm setting
     *  when the permission is missing. */
    fun askExactAlarms(a: MainActivityBase) {
        // Each early return leaves without a dialog: below API 31, when there is no AlarmManager,
        // or when exact alarms are already allowed.
        if (Build.VERSION.SDK_INT < 31) return
        val am = a.getSystemService(android.app.AlarmManager::class.java) ?: return
        if (am.canScheduleExactAlarms()) return
        MaterialAlertDialogBuilder(a)
            .setTitle("Alarms on time")
            .setMessage("So the alarm starts the radio at the exact minute, allow Radio Go to set alarms in the next screen.")
            .setPositiveButton("Open the setting") { _, _ ->
                a.startActivity(Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:${a.packageName}")))
            }
            .setNegativeButton("Not now", null).show()
    }

    /** Adds a station to the favorites from a typed stream link, and plays it. */
    fun addByLink(a: MainActivityBase) {
        // 16 dp in pixels: at density 2.0 this is 32, which gives 48 px of padding at the sides
        // and 16 px on top.
        val pad = (16 * a.resources.displayMetrics.density).toInt()
        val box = android.widget.LinearLayout(a).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad * 3 / 2, pad / 2, pad * 3 / 2, 0)
        }
        val name = addField(a, box, "Station name",
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val link = addField(a, box, "Link of the stream",
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI)
        MaterialAlertDialogBuilder(a)
            .setTitle(R.string.add_by_link)
            .setView(box)
            .setPositiveButton("Add to favorites") { _, _ ->
                val url = link.text.toString().trim()
                // An empty name falls back to the link, so a station added without a name is
                // listed under its link.
                val title = name.text.toString().trim().ifEmpty { url }
                // Only the scheme is checked, and case is ignored; anything else ends the handler
                // with a spoken hint, and nothing is saved or played.
                if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
                    a.say("That is not a link. A stream link starts with http or https."); return@setPositiveButton
                }
                val station = Station(title, url)
                Store.get(a).addFavorite(station)
                PlayerHub.play(a, station)
                a.say("$title added to favorites.")
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Wraps a one-line edit in a hinted TextInputLayout and appends it to box in call order. It
     * returns the edit so the button handler can read its text later.
     */
    private fun addField(a: MainActivityBase, box: android.widget.LinearLayout, hint: String, type: Int)
        : TextInputEditText {
        val layout = TextInputLayout(a).apply { this.hint = hint }
        val edit = TextInputEditText(layout.context).apply {
            inputType = type; maxLines = 1
        }
        layout.addView(edit); box.addView(layout)
        return edit
    }

    /** Picks the place the weather is for: the current location or a searched city. */
    fun weatherPlace(a: MainActivityBase, done: () -> Unit) {
        MaterialAlertDialogBuilder(a)
            .setTitle("Weather place")
            .setItems(arrayOf("Use my location", "Choose a city")) { _, i ->
                if (i == 0) { Store.get(a).weatherPlace = null; done(); return@setItems }
                // Reached only for Choose a city; index 0 stores null as the place, which means
                // the current location, and then calls done.
                val pad = (16 * a.resources.displayMetrics.density).toInt()
                val field = TextInputLayout(a).apply { hint = "City or town" }
                // The padding goes on the field itself, because this dialog has no surrounding
                // box.
                field.setPadding(pad * 3 / 2, pad / 2, pad * 3 / 2, 0)
                val edit = TextInputEditText(field.context).apply {
                    inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    maxLines = 1
                }
                field.addView(edit)
                MaterialAlertDialogBuilder(a).setTitle("Choose a city").setView(field)
                    .setPositiveButton("Search") { _, _ ->
                        val q = edit.text.toString().trim()
                        // A blank query closes the dialog without searching.
                        if (q.isEmpty()) return@setPositiveButton
                        a.say("Searching.")
                        // A null result means the search itself failed.
                        StationList.query({ try { Weather.search(q) } catch (e: Exception) { null } }) { found ->
                            if (a.isFinishing) return@query
                            // There are three outcomes: null from a failed search, an empty list
                            // when nothing matched, or a chooser of the places found; only picking
                            // one of them saves it and calls done.
                            if (found == null) a.say("The search failed. Check the internet.")
                            else if (found.isEmpty()) a.say("No place called $q was found.")
                            else MaterialAlertDialogBuilder(a).setTitle("Which one?")
                                .setItems(found.map { it.name }.toTypedArray()) { _, j ->
                                    Store.get(a).weatherPlace = found[j]
                                    a.say("Weather for ${found[j].name}.")
                                    done()
                                }
                                .setNegativeButton("Cancel", null).show()
                        }
                    }
                    .setNegativeButton("Cancel", null).show()
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** Checks for a newer version and downloads it if there is one; quiet
     *  leaves out the spoken messages when nothing is found or the check fails. */
    fun checkForUpdates(a: MainActivityBase, quiet: Boolean) {
        if (!quiet) a.say("Checking for updates.")
        // The time is stamped before the result arrives, so a failed or quiet check still counts
        // as a check.
        Store.get(a).lastUpdateCheck = System.currentTimeMillis()
        StationList.query({
            // Wrapping the call in Result keeps a failure apart from a null return, which means
            // there is no newer version.
            try { Result.success(Updater.check()) } catch (e: Exception) { Result.failure(e) }
        }) { result ->
            if (a.isFinishing) return@query
            val found = result.getOrNull()
            // quiet silences only the two messages below; a found update always downloads and is
            // announced.
            when {
                // isFailure has to be tested first, because getOrNull is also null on failure.
                result.isFailure -> if (!quiet) a.say("Could not check for updates. Check the internet.")
                found == null -> if (!quiet) a.say("You have the newest version, 1.2.0.")
                else -> downloadUpdate(a, found)
            }
        }
    }

    private fun downloadUpdate(a: MainActivityBase, update: Updater.Update) {
        if (updating) return // a download is already running
        // Cleared at the start of the callback, before any early return, so a failed download or
        // an unfinished install does not block a later attempt.
        updating = true
        a.say("Updating Radio Go to version ${update.version}.")
        StationList.query({
            try { Result.success(Updater.download(a, update)) } catch (e: Exception) { Result.failure(e) }
        }) { result ->
            updating = false
            val apk = result.getOrNull()
            // A failed download leaves apk null, and nothing is installed.
            if (apk == null) { a.say("The download failed. Try again later."); return@query }
            // Without the install permission, offer to open its setting instead.
            if (!a.packageManager.canRequestPackageInstalls()) {
                // Only this branch shows a dialog, and that needs an activity that is still alive.
                if (a.isFinishing || a.isDestroyed) return@query
                MaterialAlertDialogBuilder(a)
                    .setTitle("Allow updates")
                    .setMessage("Radio Go ${update.version} is ready. So Radio Go can update itself, allow it to install apps in the next screen. Then come back: the update installs, and next time it happens by itself.")
                    .setPositiveButton("Open the setting") { _, _ ->
                        a.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${a.packageName}")))
                    }
                    .setNegativeButton("Cancel", null).show()
                return@query
            }
            // Any exception from the install is spoken to the user instead of thrown.
            try { Updater.install(a, apk) } catch (e: Exception) {
                a.say("The update could not be installed. Try again later.")
            }
        }
    }

    /** The app's name, version and where the station list comes from. */
    fun about(a: MainActivityBase) {
        // Fixed text, with one OK button that only closes the dialog.
        MaterialAlertDialogBuilder(a)
            .setTitle("Radio Go 1.2.0")
            .setMessage("Radio stations from all over the world, made to work well with screen readers.\n\nFree to use and to share. From Northwind, northwind.example.\n\nThe list of stations comes from radio-browser.info, refreshed every day.")
            .setPositiveButton("OK", null).show()
    }
}
