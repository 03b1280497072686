package org.telnovio.radiogo

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WeatherVoiceJobsTest : AppTest() {
    private fun type(text: String) = dialog()!!.window!!.decorView.getFocusables(View.FOCUS_FORWARD)
        .filterIsInstance<EditText>().single().setText(text)

    // J13: the forecast for the phone's location, then for a searched city; Refresh; the Browse row's summary.
    @Test fun weather() {
        launch()
        tap("Weather")
        val here = rows().map(::title)
        assertTrue(here[0], here[0].matches(Regex("Now: -?\\d+ degrees, [a-z ]+")))
        assertEquals("your location", (rows()[0] as Row.ItemRow).subtitle)
        assertTrue(here[3].startsWith("Today: ") && here[4].startsWith("Tomorrow: "))
        tap("Place: your location")
        pick("Choose a city")
        type("cebu c")
        pick("Search")
        pick("Cebu City, Cebu, Philippines")
        val city = "Cebu City, Cebu, Philippines"
        assertEquals(city, (rows()[0] as Row.ItemRow).subtitle)
        assertTrue("Place: $city" in rows().map(::title))
        val n = said().size
        tap("Refresh")
        val w = Weather.cached(app)!!
        assertEquals(listOf(w.summary), said().drop(n))
        assertTrue(w.summary.startsWith("$city: "))
        main.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(w.summary, (rows()[0] as Row.ItemRow).subtitle)
    }

    // J14: the toolbar's mic asks the speech recognizer; what it heard plays a station or acts.
    @Test fun voice() {
        launch()
        fun heard(vararg words: String) {
            main.findViewById<View>(R.id.action_voice).performClick()
            val asked = shadowOf(main).nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
            shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*words)))
            settle()
        }
        // The form that finds a station wins over one that finds none
        heard("play zzqx", "play love radio")
        assertEquals("Playing Love Radio, Philippines.", said().last())
        assertEquals(stubs.streamUrl("love-radio.mp3"), PlayerHub.station?.url)
        // A guess in a later form is asked about, not lost to the form with no match
        heard("play zzqx", "play opm from japan")
        assertTrue(dialogText().startsWith("Did you mean Pulse Radio Manila, Philippines?"))
        pick("No")
        heard("volume down")
        assertEquals("Volume 90 percent.", said().last())
        until { Store.get(app).volume == 0.9f }
    }
}
