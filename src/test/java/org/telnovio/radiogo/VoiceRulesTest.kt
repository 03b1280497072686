// Voice commands: what Voice.parse makes of the words, and which station Voice.find picks from
// the favorites and the stand-in catalogue.
package org.telnovio.radiogo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.telnovio.radiogo.Voice.Cmd
import org.telnovio.radiogo.example.Host

class VoiceRulesTest {
    /**
     * Each expected command shows how parse treats the words: case and trailing punctuation do not
     * count, number words and ordinals become numbers ("two hours" gives 120 minutes, "second"
     * gives 2), "cancel" gives a zero-minute sleep, and a play request keeps only the station
     * name, lowercased.
     */
    @Test fun parseCommandFamilies() {
        val heard = mapOf(
            "Stop." to Cmd.Stop,
            "stop recording" to Cmd.RecordStop,
            "play" to Cmd.Resume,
            "what's playing" to Cmd.WhatsPlaying,
            "sleep for 30 minutes" to Cmd.Sleep(30),
            "stop in two hours" to Cmd.Sleep(120),
            "set the sleep timer for half an hour" to Cmd.Sleep(30),
            "cancel the sleep timer" to Cmd.Sleep(0),
            "play my favorite number three" to Cmd.Favorite(3),
            "play the second favorite" to Cmd.Favorite(2),
            "Hey Google, please play Love Radio for me now" to Cmd.Play("love radio"),
            "tune in to the station DZRH" to Cmd.Play("dzrh"),
            // Out of the timer's range, and nothing known: kept as heard
            "sleep for 1000 minutes" to Cmd.Unknown("sleep for 1000 minutes"),
            "please" to Cmd.Unknown("please"),
        )
        // The heard words are passed as the assertion message, so a failure names the phrase that
        // parsed wrongly.
        for ((words, cmd) in heard) assertEquals(words, cmd, Voice.parse(words))
    }

    /**
     * History is empty and favorites are given, so only favorites and the shared Catalog decide;
     * Catalog must be loaded first (see the test below).
     */
    private class Stations(override val favorites: List<Station>) : Voice.Stations {
        override val history = emptyList<Station>()
        override fun countries() = Catalog.countries()
        override fun genres() = Catalog.genres()
        override fun byCountry(code: String) = Catalog.byCountry(code)
        override fun byGenre(tag: String) = Catalog.byGenre(tag)
        override fun search(words: String) = Catalog.search(words)
        /**
         * A place that findPlace does not know gives an empty list, not null.
         */
        override fun byPlace(words: String) = Catalog.findPlace(words)?.let { Catalog.stationsOf(it) }.orEmpty()
    }

    @Test fun findFavoritesThenPlacesGenresAndNames() {
        // The catalogue with place columns is loaded into Catalog before any find, and use must
        // report success.
        assertTrue(Catalog.use(Host.stubs.catalogue.text(true).lines()))
        val mine = Station("Love Radio", "http://mine/love")
        val st = Stations(listOf(mine))
        fun find(w: String) = Voice.find(w, st)?.station
        // The favorite wins over the catalogue's station of the same name: the result is the
        // favorite, with its own link.
        assertEquals(mine, find("love radio"))
        // With no favorites, the same words reach the catalogue's Love Radio and its stub stream
        // link.
        assertEquals(Host.stubs.streamUrl("love-radio.mp3"), Voice.find("love radio", Stations(listOf()))!!.station.url)
        assertEquals("Manila News Radio", find("news from the philippines")?.name)
        assertEquals("Davao News Radio", find("radio in davao")?.name)
        // A genre: a station whose first genre it is, from the home countries first
        val jazz = Voice.find("jazz music", st)!!
        assertTrue(jazz.sure && jazz.station.genres.startsWith("jazz") && jazz.station.country == "Philippines")
        // Words that match nothing give null rather than a guess.
        assertNull(find("zzqx"))
    }
}
