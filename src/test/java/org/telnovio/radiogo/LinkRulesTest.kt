// Listen links (Online.shareLink / fromLink) and a station's own line and identity.
package org.telnovio.radiogo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks on plain values, with no looper or activity, that a listen link and a station's stored
 * line each read back to an equal Station.
 */
class LinkRulesTest {
    @Test fun shareLinkReadsBack() {
        val s = Station("Jazz FM", "https://x.example/live?a=1&b=2", "Japan", "jazz")
        val link = Online.shareLink(s)
        // The link itself is the failure message, so a wrong prefix shows the whole link.
        assertTrue(link, link.startsWith("https://stations.example/radio-go/listen?n=Jazz%20FM&u="))
        // The genres don't travel
        assertEquals(s.copy(genres = ""), Online.fromLink(link))
        // The scheme is matched in any case, blanks around the link are trimmed and a parameter
        // with no value is ignored.
        assertEquals(Station("Love Radio", "http://s/love.mp3"),
            Online.fromLink(" RadioGo:?n=Love%20Radio&u=http%3A%2F%2Fs%2Flove.mp3&junk "))
    }

    @Test fun fromLinkRefusesAndCleans() {
        // Refused: no "?" before the parameters, another host, no u=, a scheme other than http,
        // and a stream link holding a space.
        for (bad in listOf(null, "radiogo:n=a&u=http://s/a", "https://evil.example/listen?n=a&u=http://s/a",
                "radiogo:?n=a", "radiogo:?n=a&u=ftp://s/a", "radiogo:?n=a&u=http://s/a%20b")) {
            // The input doubles as the message, so a wrongly accepted link names itself.
            assertNull(bad, Online.fromLink(bad))
        }
        // '|' and line breaks leave the name, which toLine joins with '|'
        val s = Online.fromLink("radiogo:?n=Rock%7CPop%0D%0AFM&u=http://s/a&c=Japan%0A")!!
        // Each line break becomes a space, and the country from c= loses its trailing line break.
        assertEquals(Station("Rock/Pop  FM", "http://s/a", "Japan"), s)
        assertEquals(s, Station.fromLine(s.toLine()))
        // No name: the link names it
        assertEquals("http://s/a", Online.fromLink("radiogo:?n=&u=http://s/a")!!.name)
    }

    @Test fun stationLineAndIdentity() {
        val s = Station("Love Radio", "http://s/love.mp3", "Philippines", "pop, opm")
        assertEquals(s, Station.fromLine(s.toLine()))
        // A two-field line gives the same empty country and genres as the two-argument
        // constructor.
        assertEquals(Station("A", "http://s/a"), Station.fromLine("A|http://s/a"))
        // A blank name or link makes no station.
        assertNull(Station.fromLine("A|"))
        assertNull(Station.fromLine(" |http://s/a"))
        // sameAs compares only the links, ignoring case and surrounding blanks.
        assertTrue(s.sameAs(Station("Other", " HTTP://S/Love.mp3")))
        assertFalse(s.sameAs(Station("Love Radio", "http://s/love2.mp3")))
        assertFalse(s.sameAs(null))
        // The country is added after a comma only when there is one.
        assertEquals("Love Radio, Philippines", s.label)
        assertEquals("A", Station("A", "http://s/a").label)
    }
}
