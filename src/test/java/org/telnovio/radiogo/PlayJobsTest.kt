package org.telnovio.radiogo

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayJobsTest : AppTest() {
    // J5: a tap on a station row plays its stream; the mini player, history and last station follow.
    @Test fun play() {
        launch()
        tap("Near me")
        tap("Davao City")
        tap("Davao News Radio")
        val status = main.findViewById<TextView>(R.id.mini_status)
        until { status.text == "Playing" }
        assertEquals("Davao News Radio", main.findViewById<TextView>(R.id.mini_title).text)
        val store = Store.get(app)
        assertEquals("Davao News Radio", store.history.first().name)
        assertEquals(stubs.streamUrl("davao-news.mp3"), store.lastStation?.url)
    }

    // J7: Recently played lists what was played, newest first; Clear empties it.
    @Test fun recentlyPlayed() {
        // As the player left them: one station played, then another
        Store.get(app).addHistory(Station("Love Radio", stubs.streamUrl("love-radio.mp3")))
        Store.get(app).addHistory(Station("Davao News Radio", stubs.streamUrl("davao-news.mp3")))
        launch()
        tap("Recently played")
        assertEquals("Recently played", screenTitle())
        assertEquals(listOf("Davao News Radio", "Love Radio", "Clear"), rows().map(::title))
        tap("Clear")
        assertEquals(emptyList<Row>(), rows())
        assertEquals("Nothing played yet.", list().rootView.findViewById<TextView>(R.id.empty).text)
        assertEquals("Recently played cleared.", snack())
        assertTrue("Recently played cleared." in said())
        assertEquals(emptyList<Station>(), Store.get(app).history)
    }
}
