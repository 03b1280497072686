// Small rules the screens read: the alarm's next time and its label, a group's row text, a
// stream's type by its link, the weather's words and a saved weather place.
package org.telnovio.radiogo

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Each case calls the app's pure helpers directly, so no Robolectric runner or app setup is
 * needed.
 */
class TextRulesTest {
    @Test fun alarmTimes() {
        // clear() zeroes seconds and milliseconds and UTC fixes the zone, so the expected times
        // come out exact.
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear(); set(2024, Calendar.DECEMBER, 31, 7, 0)
        }
        // Cloning now keeps its UTC zone, so expected and actual millis are counted alike.
        fun at(y: Int, m: Int, d: Int, h: Int, min: Int) = (now.clone() as Calendar)
            .apply { clear(); set(y, m, d, h, min) }.timeInMillis
        // Later today; the same minute counts as past: tomorrow, here in the new year
        assertEquals(at(2024, Calendar.DECEMBER, 31, 7, 30), Alarm.nextTime(450, now))
        // 420 minutes is 7:00, the current minute, so it rolls to the next day, which crosses the
        // year end.
        assertEquals(at(2025, Calendar.JANUARY, 1, 7, 0), Alarm.nextTime(420, now))
        // Midnight and noon both show as 12: 5 is 12:05 AM, 720 is 12:00 PM, 780 is 1:00 PM.
        assertEquals(listOf("12:05 AM", "11:59 AM", "12:00 PM", "1:00 PM"),
            listOf(5, 719, 720, 780).map { Alarm.timeText(it) })
    }

    @Test fun groupRows() {
        val cebu = Group("Cebu", "PH", 3, Group.Kind.NEAR_CITY, "Philippines", "Cebu", "Cebu", 0.4)
        // 0.4 km shows as "less than 1 km", and 12.5 km below rounds to 13 km.
        assertEquals("3 stations · less than 1 km", cebu.detail)
        assertEquals("Cebu, 3 stations, less than 1 km", cebu.label)
        val davao = Group("Davao City", "PH", 1, Group.Kind.NEAR_CITY, "Philippines", "Davao del Sur",
            "Davao City", 12.5)
        assertEquals("Davao del Sur · 1 station · 13 km", davao.detail)
        assertEquals("Davao City, Davao del Sur, 1 station, 13 km", davao.label)
        // A NaN distance drops the km part but keeps the region and count.
        assertEquals("Davao del Sur · 1 station", davao.copy(km = Double.NaN).detail)
        // The CITY kind drops both region and distance, keeping only the count.
        val city = davao.copy(kind = Group.Kind.CITY)
        assertEquals("1 station", city.detail)
        assertEquals("Davao City, 1 station", city.label)
    }

    @Test fun streamTypeByLink() {
        // The .m3u8 check wins although this link also holds AAC, and the OGG case shows matching
        // ignores case.
        assertEquals("application/x-mpegURL", streamType("http://s/live/AAC.m3u8"))
        assertEquals("audio/mp4a-latm", streamType("http://s/aac64"))
        assertEquals("audio/ogg", streamType("http://s/live.OGG"))
        assertEquals("audio/mpeg", streamType("http://s/live"))
    }

    @Test fun weatherWordsAndPlace() {
        assertEquals(listOf("Clear sky", "Fog", "Rain showers", "Snow showers", "Thunderstorm", "Unknown weather"),
            listOf(0, 48, 81, 86, 99, 4).map { Weather.describe(it) })
        val day = Weather.Day("2024-05-03", 61, 30, 24)
        assertEquals("Today: rain, 30 to 24 degrees", Weather.line(day, 0))
        assertEquals("Tomorrow: rain, 30 to 24 degrees", Weather.line(day, 1))
        // From two days on, the weekday comes from the date; a date that can't be read is shown as
        // given.
        assertEquals("Friday: rain, 30 to 24 degrees", Weather.line(day, 2))
        assertEquals("someday: rain, 30 to 24 degrees", Weather.line(day.copy(date = "someday"), 3))
        // The name goes last, so it may hold '|'
        val p = Weather.Place("A|B, Davao", 7.07, 125.61)
        assertEquals(p, Weather.Place.fromLine(p.toLine()))
        // A blank name or a latitude that isn't a number is refused.
        for (bad in listOf(null, "7.07|125.61", "7.07|125.61| ", "x|125.61|A")) {
            // The input itself is the assertion message, naming the case that failed.
            assertNull(bad, Weather.Place.fromLine(bad))
        }
    }
}
