package org.telnovio.radiogo

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseJobsTest : AppTest() {
    // J1: the app opens on Browse with its tabs, rows, station count and mini player.
    @Test fun start() {
        launch()
        assertEquals("Browse", screenTitle())
        val tabs = main.findViewById<BottomNavigationView>(R.id.tabs).menu
        assertEquals(listOf("Browse", "Favorites", "Search", "Settings"),
            (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        assertTrue(tabs.findItem(R.id.tab_browse).isChecked)
        assertEquals(listOf("Weather", "Recently played", "Near me", "By country", "Add by link"), rows().map(::title))
        assertEquals("%,d stations".format(stubs.catalogue.count), (rows()[3] as Row.ItemRow).subtitle)
        assertEquals("Nothing playing", main.findViewById<TextView>(R.id.mini_title).text)
    }

    // J2: By country > a country's menu > a province's menu > a city's stations.
    @Test fun byCountry() {
        launch()
        tap("By country")
        assertEquals("By country", screenTitle())
        tap("Philippines")
        assertEquals("Philippines", screenTitle())
        val menu = rows().map(::title)
        assertEquals("All stations in Philippines", menu.first())
        assertTrue(menu.containsAll(listOf("Metro Manila", "Cebu", "Davao del Sur")))
        assertEquals("Other stations in Philippines", menu.last())
        tap("Davao del Sur")
        assertEquals(listOf("All stations in Davao del Sur", "Davao City"), rows().map(::title))
        tap("Davao City")
        assertEquals("Stations in Davao City", screenTitle())
        // As many as the catalogue holds in that city
        val inCity = stubs.catalogue.text(true).lines().count { it.split('\t').getOrNull(7) == "Davao City" }
        assertEquals(inCity, rows().count { it is Row.StationRow })
        assertTrue(rows().any { title(it) == "Davao News Radio" })
    }

    // J3: Near me lists the cities nearest the phone's location first; a city opens its stations.
    @Test fun nearMe() {
        launch()
        tap("Near me")
        assertEquals("Near me", screenTitle())
        val cities = rows().filterIsInstance<Row.GroupRow>().map { it.group }
        assertEquals("Davao City", cities.first().city)
        assertEquals(cities.map { it.km }.sorted(), cities.map { it.km })
        assertTrue("Cities near your location, nearest first." in said())
        tap("Davao City")
        assertEquals("Stations in Davao City", screenTitle())
        assertTrue(rows().any { title(it) == "Davao News Radio" })
    }
}
