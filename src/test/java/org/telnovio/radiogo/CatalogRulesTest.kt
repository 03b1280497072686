// The catalogue's rules: which lines Catalog.use takes, the place menus, near me, findPlace,
// the country and genre lists and the search ranking, over small catalogues made here.
package org.telnovio.radiogo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class CatalogRulesTest {
    private val ph = "PH\tThe Philippines"

    // 1000 five-column lines of the older format, genre "x" on all, "rock" on 15, "blues" on 14
    private fun filler(n: Int = 1000) = (1..n).map {
        "F$it\thttp://f/$it\tZZ\tZedland\tx" + (if (it <= 15) ",rock,Rock" else "") + (if (it <= 14) ",blues" else "")
    }

    private val places = listOf(
        "Cebu Star\thttp://s/1\t$ph\tpop,news\tfil\tCebu\tCebu City\t10.3\t123.9",
        "Mandaue FM\thttp://s/2\t$ph\tpop\tfil\tcebu\tMandaue\t10.32\t123.92",
        "Davao Hits\thttp://s/3\t$ph\tpop\tfil\tDavao del Sur\tDavao City\t7.19\t125.46",
        "Pine FM\thttp://s/4\t$ph\tpop\tfil\tBenguet\t\t\t",
        "Manila Sound\thttp://s/5\t$ph\tjazz\tfil\t\tManila\t14.6\t121.0",
        "Radio Nowhere\thttp://s/6\t$ph\tjazz\tfil\t\t\t\t",
        "Spring A\thttp://k/1\tKR\tKorea\tpop\tko\tNorth\tSpringfield\t1\t1",
        "Spring B\thttp://k/2\tKR\tKorea\tpop\tko\tSouth\tSpringfield\t2\t2",
        "Spring C\thttp://k/3\tKR\tKorea\tpop\tko\tSouth\tSpringfield\t2\t2",
        "Tagged One\thttp://u/1\tUS\tThe United States Of America\tstarwars",
        "Lodestar\thttp://u/2\tUS\tThe United States Of America\tpop",
        "Big Star Radio\thttp://u/3\tUS\tThe United States Of America\tpop",
        "Starlight FM\thttp://u/4\tUS\tThe United States Of America\tpop",
    )

    @Before fun load() = assertTrue(Catalog.use(filler() + places))

    @Test fun useTakesWholeListsOnlyAndSkipsBadLines() {
        val bad = listOf("# a comment", "", "Ftp\tftp://f/x\tZZ\tZedland", "\thttp://f/noname\tZZ\tZedland",
            "Short\thttp://f/short\tZZ", "Dup\tHTTP://F/1\tZZ\tZedland")
        // Skipped lines don't make up a short list; a refused list leaves the catalogue as it was
        assertFalse(Catalog.use(filler(999) + bad))
        assertEquals(1013, Catalog.count)
        assertTrue(Catalog.hasPlaces)
        // The older five columns: no places; the same link in other case is dropped
        assertTrue(Catalog.use(filler() + bad))
        assertEquals(1000, Catalog.count)
        assertFalse(Catalog.hasPlaces)
        assertTrue(Catalog.search("dup").isEmpty())
    }

    @Test fun countriesAndGenres() {
        // By name; long official names made short; counts
        assertEquals(listOf("Korea" to 3, "Philippines" to 6, "United States" to 4, "Zedland" to 1000),
            Catalog.countries().map { it.name to it.count })
        // 15 stations or more, one-letter tags left out, a tag counted once a station
        assertEquals(listOf("Rock" to 15), Catalog.genres().map { it.name to it.count })
        assertEquals("rock", Catalog.genres()[0].code)
    }

    @Test fun countryAndProvinceMenus() {
        val country = Catalog.countries().first { it.code == "PH" }
        val menu = Catalog.countryMenu(country)
        // All, provinces (case-insensitive), cities without a province, then the rest
        assertEquals(listOf("All stations in Philippines, 6 stations", "Benguet, 1 station",
            "Cebu, 2 stations", "Davao del Sur, 1 station", "Manila, 1 station",
            "Other stations in Philippines, 1 station"), menu.map { it.label })
        val cebu = menu.first { it.name == "Cebu" }
        assertEquals(listOf("All stations in Cebu", "Cebu City", "Mandaue"),
            Catalog.provinceMenu(cebu).map { it.name })
        fun names(g: Group) = Catalog.stationsOf(g).map { it.name }
        assertEquals(listOf("Cebu Star", "Mandaue FM"), names(cebu))
        assertEquals(listOf("Mandaue FM"), names(Catalog.provinceMenu(cebu)[2]))
        assertEquals(listOf("Manila Sound"), names(menu[4]))
        assertEquals(listOf("Radio Nowhere"), names(menu[5]))
        assertEquals(6, names(menu[0]).size)
        // A country with no places has no menu: its stations are listed flat
        assertTrue(Catalog.countryMenu(Catalog.countries().first { it.code == "US" }).isEmpty())
    }

    @Test fun nearAndFindPlace() {
        // Cities with coordinates only, nearest first, as many as asked
        val near = Catalog.near(10.3, 123.9, 3)
        assertEquals(listOf("Cebu City", "Mandaue", "Davao City"), near.map { it.city })
        assertTrue(near.all { it.kind == Group.Kind.NEAR_CITY })
        assertTrue(near[0].km < 1 && near[2].km > 300)
        assertEquals(6, Catalog.near(10.3, 123.9).size)
        // A city, also without its " City"; before a province of that name; then a province
        assertEquals(Group.Kind.CITY to "Davao City", Catalog.findPlace("davao")!!.let { it.kind to it.city })
        assertEquals(Group.Kind.CITY to "Cebu City", Catalog.findPlace("Cebu")!!.let { it.kind to it.city })
        assertEquals(Group.Kind.PROVINCE to "Benguet", Catalog.findPlace(" benguet ")!!.let { it.kind to it.province })
        // Of two cities by one name, the one with more stations
        assertEquals("South", Catalog.findPlace("springfield")!!.province)
        assertNull(Catalog.findPlace("ce"))
        assertNull(Catalog.findPlace("Atlantis"))
    }

    @Test fun searchRanksNameStartThenWordStartThenTheRest() {
        // Every word must match; catalogue order within a rank
        assertEquals(listOf("Starlight FM", "Cebu Star", "Big Star Radio", "Tagged One", "Lodestar"),
            Catalog.search("STAR").map { it.name })
        assertEquals(listOf("Davao Hits"), Catalog.search("davao pop").map { it.name })
        assertTrue(Catalog.search(" ").isEmpty())
    }
}
