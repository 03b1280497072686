package org.telnovio.radiogo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Keeps the favorites the same on every device that shares one sync name
 * and PIN.
 *
 * It runs in two cases: when the favorites change here, and when the app
 * opens or comes back to the front here. A favorite added on a computer
 * therefore appears on the phone the next time the phone's app opens.
 */
object Sync {
    private val main = Handler(Looper.getMainLooper())
    private var busy = false
    private var again = false
    private var lastSync = 0L

    /** True when favorites sync is linked and has not stopped itself. */
    fun linked(s: Store): Boolean =
        s.syncName.isNotEmpty() && s.syncPin.length == 6 && !s.syncStopped

    /** Wire the automatic syncs. Call once when the app starts. */
    fun start(context: Context) {
        val app = context.applicationContext
        // The same Runnable instance is needed so removeCallbacks can cancel the pending one.
        // Edits at 0, 1 and 2 s give a single sync at 5 s.
        val syncLater = Runnable { now(app, false) }
        Store.get(app).onFavoritesEdited = edited@{
            if (!linked(Store.get(app))) return@edited
            // Wait a moment, so several edits in a row result in one request.
            main.removeCallbacks(syncLater)
            main.postDelayed(syncLater, 3000L)
        }
    }

    /** The app came back to the front: sync if two minutes have passed. */
    fun onResume(context: Context) {
        if (!linked(Store.get(context))) return
        if (System.currentTimeMillis() - lastSync > 120_000L) now(context, false)
    }

    /**
     * Send the local favorites to the server and apply the merged result.
     * @param asked true when the user pressed "Sync now", and a message
     *   should appear even if nothing changed or the internet is off.
     */
    fun now(context: Context, asked: Boolean) {
        val s = Store.get(context)
        if (!linked(s)) return
        // While a request runs, further calls only set again. At most one request is in flight,
        // and any number of skipped calls become a single follow-up.
        if (busy) { again = true; return }
        busy = true
        // The time is set at the start, not on success. A failed sync therefore still holds off
        // onResume for two minutes.
        lastSync = System.currentTimeMillis()
        val name = s.syncName
        val pin = s.syncPin
        // This snapshot is what was sent. Comparing it with the list afterwards shows whether the
        // user edited during the request.
        val favs = s.favorites
        val base = s.syncBase
        Net.bg({ Online.sync(name, pin, favs, base, false) }) { r ->
            busy = false
            val problem = r.problem
            if (problem != null) {
                if (r.wrongPin) {
                    // Marking the sync as stopped makes linked() false, so no automatic sync
                    // retries the wrong PIN. Only the setup dialog clears this flag.
                    s.syncStopped = true
                    PlayerHub.message(
                        "Favorites sync stopped: $problem Open Settings, " +
                            "Sync favorites, to type the sync name and PIN again.")
                } else if (asked) {
                    PlayerHub.message("Could not sync. $problem")
                }
                return@bg
            }
            val serverFavs = r.favorites ?: return@bg

            val unchanged = SyncMerge.same(favs, s.favorites)
            // This base is stored even when the server result is not applied. The follow-up sync
            // then treats edits made during the request as local additions or deletions against
            // it.
            s.syncBase = serverFavs.map { SyncMerge.key(it.url) }.toSet()
            // Apply only when nothing changed while this ran. Otherwise a
            // second sync runs at once and brings that change along.
            if (unchanged && !SyncMerge.same(serverFavs, s.favorites)) {
                s.replaceFavorites(serverFavs)
                PlayerHub.favoritesChanged(context)
            }
            if (asked) {
                PlayerHub.message("Favorites synced. ${count(s.favorites.size)}")
            }
            // Rerun if the local list moved on while the request ran, or if another call was
            // skipped.
            if (!unchanged || again) {
                again = false
                now(context, false)
            }
        }
    }

    fun count(n: Int): String =
        "You have $n " + (if (n == 1) "favorite." else "favorites.")

    /** The Settings dialog: link this device, change the PIN, or stop. */
    fun dialog(a: MainActivityBase) {
        val s = Store.get(a)
        if (linked(s)) {
            MaterialAlertDialogBuilder(a)
                .setTitle("Sync favorites")
                .setMessage(
                    "Your favorites sync with the sync name ${s.syncName}. " +
                        "They follow on your other phones and computers " +
                        "when Radio Go opens there.")
                .setPositiveButton("Sync now") { _, _ -> now(a, true) }
                .setNeutralButton("Change the PIN") { _, _ -> changePin(a) }
                .setNegativeButton("Stop syncing") { _, _ -> stop(a) }
                .show()
            return
        }
        val form = Form(a)
        form.text(
            "Keep the same favorites on this phone and on your computer " +
                "or other phones. Choose a sync name and a PIN of 6 " +
                "numbers, then use the same name and PIN in Radio Go on " +
                "your other devices. No account or email is needed.")
        // Create is the default for someone setting up their first device.
        val group = RadioGroup(a)
        val create = RadioButton(a).apply {
            id = View.generateViewId(); text = "Create a new sync name"; isChecked = true }
        val join = RadioButton(a).apply {
            id = View.generateViewId()
            text = "Use my sync name (I made it on another device)" }
        group.addView(create)
        group.addView(join)
        form.box.addView(group, form.box.childCount - 1)
        val name = form.field("Sync name, for example sunny-radio",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        // A name that is kept but no longer linked, such as after a wrong PIN, is offered as an
        // existing one to rejoin.
        s.syncName.takeIf { it.isNotEmpty() }?.let {
            name.setText(it)
            join.isChecked = true   // offer an existing name as already in use
        }
        val pin = form.pin("PIN, 6 numbers")
        val confirm = form.pin("Type the PIN again")
        val confirmLayout = confirm.parent.parent as View
        // The confirmation exists to prevent a typing slip at setup. When
        // joining, there is nothing to set, so it stays out of the way.
        val update = { _: RadioGroup, _: Int ->
            confirmLayout.visibility = if (create.isChecked) View.VISIBLE else View.GONE }
        group.setOnCheckedChangeListener(update)
        // The listener only fires on a change, so the initial choice is applied by hand. The id
        // argument is ignored.
        update(group, 0)
        form.text("Remember your sync name and PIN. If you forget the " +
            "PIN, change it in Radio Go on a device that still syncs.")
        val dialog = MaterialAlertDialogBuilder(a)
            .setTitle("Sync favorites")
            .setView(form.scroll)
            .setPositiveButton("Start syncing", null)
            .setNegativeButton("Cancel", null)
            .show()
        // The click listener is attached after show(), so an error keeps the dialog open instead
        // of closing it.
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        ok.setOnClickListener {
            val nm = name.text.toString().trim()
            val p = pin.text.toString().trim()
            val err = Online.checkSyncName(nm)
                ?: when {
                    !Online.isPin(p) -> "The PIN must be 6 numbers."
                    // The second PIN is checked only when creating, matching its visibility.
                    create.isChecked && confirm.text.toString().trim() != p ->
                        "The two PINs are not the same. Please type them again."
                    else -> null
                }
            if (err != null) { form.error(err); return@setOnClickListener }
            ok.isEnabled = false
            form.error("Please wait...")
            val favs = s.favorites
            val mine = create.isChecked
            // A null base means there is no earlier sync on this device.
            Net.bg({ Online.sync(nm, p, favs, null, mine) }) { r ->
                ok.isEnabled = true
                val merged = r.favorites
                if (merged == null) {
                    form.error(r.problem ?: "Could not sync.")
                    return@bg
                }
                s.syncName = nm.lowercase()
                s.syncPin = p
                s.syncStopped = false
                s.syncBase = merged.map { SyncMerge.key(it.url) }.toSet()
                // Counts as a sync, so onResume does not repeat it within two minutes.
                lastSync = System.currentTimeMillis()
                s.replaceFavorites(merged)
                PlayerHub.favoritesChanged(a)
                dialog.dismiss()
                a.say(
                    if (mine) "Favorites sync is on, as ${s.syncName}. Use " +
                        "the same sync name and PIN in Radio Go on your " +
                        "other devices."
                    else "Favorites sync is on, as ${s.syncName}. " +
                        count(merged.size))
            }
        }
    }

    private fun changePin(a: MainActivityBase) {
        val s = Store.get(a)
        val form = Form(a)
        val pin = form.pin("New PIN, 6 numbers")
        val confirm = form.pin("Type the new PIN again")
        form.text("Then type the new PIN in Radio Go on your other devices too.")
        val dialog = MaterialAlertDialogBuilder(a)
            .setTitle("Change the PIN")
            .setView(form.scroll)
            .setPositiveButton("Change", null)
            .setNegativeButton("Cancel", null)
            .show()
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        ok.setOnClickListener {
            val p = pin.text.toString().trim()
            val err = when {
                !Online.isPin(p) -> "The PIN must be 6 numbers."
                confirm.text.toString().trim() != p ->
                    "The two PINs are not the same. Please type them again."
                else -> null
            }
            if (err != null) { form.error(err); return@setOnClickListener }
            ok.isEnabled = false
            val name = s.syncName
            // The stored PIN is replaced only after the server accepts the change. A failure
            // leaves this device linked with the old PIN.
            val oldPin = s.syncPin
            Net.bg({ Online.changePin(name, oldPin, p) }) { r ->
                ok.isEnabled = true
                if (!r.ok) { form.error(r.message); return@bg }
                s.syncPin = p
                dialog.dismiss()
                a.say("The PIN is changed. Type the new PIN in Radio Go " +
                    "on your other devices too.")
            }
        }
    }

    private fun stop(a: MainActivityBase) {
        MaterialAlertDialogBuilder(a)
            .setTitle("Stop syncing?")
            .setMessage("Your favorites stay on this phone, and the other " +
                "devices keep theirs.")
            .setPositiveButton("Stop syncing") { _, _ ->
                val s = Store.get(a)
                s.syncName = ""
                s.syncPin = ""
                s.syncStopped = false
                // With no base, the first sync after linking again joins the lists and deletes
                // nothing.
                s.syncBase = null
                a.say("Favorites sync is off on this phone. " +
                    "Your favorites stay here.")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
