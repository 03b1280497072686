package org.telnovio.radiogo

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.json.JSONObject

/** The forms that talk to the server: problems with a station, asked
 *  stations, the news line and the donation page. */
object OnlineDialogs {

    /** The problems a person can pick from. */
    val PROBLEMS = arrayOf(
        "Does not play",
        "Plays a different station",
        "Bad or broken sound",
        "Stops often",
        "Wrong name or country",
        "Something else")

    /** Report the station that is playing, or one that was picked in a
     *  list. When the picked one is the station on air, the reason the
     *  player gave comes with it. */
    fun report(a: MainActivityBase, station: Station) {
        val form = Form(a)
        form.text("Station: ${station.label}")

        // Index into PROBLEMS, changed only by a click, so it must start at 0 to match the first
        // button, which starts checked.
        var problem = 0
        val choices = RadioGroup(a)
        PROBLEMS.forEachIndexed { i, p ->
            choices.addView(RadioButton(a).apply {
                id = View.generateViewId()
                text = p
                isChecked = i == 0
                // The picked problem is read from this index, not from the group's checked id.
                setOnClickListener { problem = i }
            })
        }
        // Put in just above the form's last row.
        form.box.addView(choices, form.box.childCount - 1)
        val note = form.field("More about it (you can leave it empty)",
                              InputType.TYPE_CLASS_TEXT or
                              InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                              InputType.TYPE_TEXT_FLAG_MULTI_LINE, 2)

        form.text("The report goes to Bluecove so the station can be " +
                  "fixed or taken out of the list. Your name and email " +
                  "are not sent.")

        MaterialAlertDialogBuilder(a).setTitle("Report a broken station")
            .setView(form.scroll)
            .setPositiveButton("Send") { _, _ ->
                // Only count an error as known when it is about this station.
                val known = PlayerHub.station?.sameAs(station) == true
                val body = JSONObject()
                    .put("name", station.name)
                    .put("url", station.url)
                    .put("country", station.country)
                    .put("problem", PROBLEMS[problem])
                    .put("note", note.text.toString().trim())
                    .put("error", if (known) PlayerHub.status else "")
                    .put("app", Online.appName)
                send(a, "/report", body, "Thank you! Your report about " +
                     "${station.name} was sent to Bluecove.")
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** Ask for a station that is not in the list yet. */
    fun request(a: MainActivityBase) {
        val form = Form(a)
        form.text("Is a station missing? Tell Bluecove, and it may be " +
                  "added to the list.")
        val name = form.field(
            "Station name", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val country = form.field("Country or city (you can leave it " +
                                 "empty)", InputType.TYPE_CLASS_TEXT or
                                 InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val link = form.field("Station link or website, if you know it",
                              InputType.TYPE_CLASS_TEXT or
                              InputType.TYPE_TEXT_VARIATION_URI)
        val note = form.field("Anything else (you can leave it empty)",
                              InputType.TYPE_CLASS_TEXT or
                              InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                              InputType.TYPE_TEXT_FLAG_MULTI_LINE, 2)

        // The Send listener is null here and set after show(). A listener passed to the builder
        // would close the dialog even when the name is empty.
        val dialog = MaterialAlertDialogBuilder(a).setTitle("Request a station")
            .setView(form.scroll)
            .setPositiveButton("Send", null)
            .setNegativeButton("Cancel", null).show()
        // getButton only returns the button once the dialog is shown, so this must come after
        // show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)!!.setOnClickListener {
            val n = name.text.toString().trim()
            if (n.isEmpty()) {
                // Keep the form open.
                form.error("Please type the name of the station.")
                return@setOnClickListener
            }
            val body = JSONObject()
                .put("name", n)
                .put("country", country.text.toString().trim())
                .put("link", link.text.toString().trim())
                .put("note", note.text.toString().trim())
                .put("app", Online.appName)
            // The dialog closes only after a name is given; an empty name leaves the form open.
            dialog.dismiss()
            send(a, "/request", body, "Thank you! Your request for $n " +
                 "was sent to Bluecove.")
        }
    }

    private fun send(a: MainActivityBase, path: String, body: JSONObject,
                     thanks: String) {
        a.say("Sending...")
        // The post runs in the background. The answer is dropped if the activity is finishing, so
        // nothing is shown on a closing screen.
        Net.bg({ Online.post(path, body) }) { r ->
            if (a.isFinishing) return@bg
            a.say(if (r.ok) thanks else "Not sent. ${r.message}")
        }
    }

    /** The news line from the server. Shown by itself once (a new
     *  announcement is seen only the first time) and always when asked by
     *  hand. */
    fun news(a: MainActivityBase, asked: Boolean) {
        val store = Store.get(a)
        Net.bg({ Online.get("/announcement") }) { r ->
            if (a.isFinishing || a.isDestroyed) return@bg
            // The fields are read before r.ok is checked. optString gives an empty default when
            // they are missing.
            val text = r.json.optString("text", "").trim()
            val id = r.json.optString("id", "")
            if (!r.ok) {
                if (asked) a.say(r.message)   // silence when automatic
                return@bg
            }
            if (text.isEmpty()) {
                if (asked) a.say("There is no news from Bluecove right now.")
                return@bg
            }
            // An automatic check shows an announcement only when its id differs from the last one
            // shown. A check asked by hand always shows it.
            if (!asked && id == store.newsSeen) return@bg
            // A hand check also marks the id as seen, so the next automatic check stays quiet
            // about it.
            store.newsSeen = id
            MaterialAlertDialogBuilder(a).setTitle("News from Bluecove")
                .setMessage(text)
                .setPositiveButton("Close", null).show()
        }
    }

    /** Open the donation page in the browser. */
    fun donate(a: MainActivityBase) {
        // startActivity throws when no app can open the link, so the address is spelled out in the
        // message instead.
        try {
            a.startActivity(Intent(
                Intent.ACTION_VIEW, Uri.parse("https://bluecove.example/donate")))
        } catch (e: Exception) {
            a.say("No web browser was found on this phone. The page is " +
                  "bluecove.example/donate.")
        }
    }
}
