// Stands in for the station catalogue server (Catalog.URL_LIST and URL_OLD):
// /radio/stations-places.txt, tab-separated lines of name, stream link, country code, country,
// genre tags, language, province, city, latitude, longitude; and the older /radio/stations.txt
// with the first five columns. Both are made at start from the small tables below (the cities
// are also Open-Meteo's places), and every stream link points back at the stubs' /stream/.
package org.telnovio.radiogo.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.GZIPOutputStream

class Country(val code: String, val name: String, val short: String, val language: String,
              val genres: List<String>)

/** A city with its province ("" for none) and how many stations it has. */
class City(val code: String, val province: String, val name: String,
           val lat: Double, val lon: Double, val stations: Int)

val COUNTRIES = listOf(
    Country("PH", "The Philippines", "Philippines", "filipino", listOf("opm")),
    Country("US", "The United States Of America", "United States", "english", listOf()),
    Country("JP", "Japan", "Japan", "japanese", listOf("j pop")),
    Country("GB", "The United Kingdom Of Great Britain And Northern Ireland", "United Kingdom",
        "english", listOf()),
    Country("CA", "Canada", "Canada", "english", listOf()),
    Country("AU", "Australia", "Australia", "english", listOf()),
    Country("KR", "The Republic Of Korea", "South Korea", "korean", listOf("k pop")),
    Country("DE", "Germany", "Germany", "german", listOf()),
    Country("SG", "Singapore", "Singapore", "english", listOf()),
)

val CITIES = listOf(
    City("PH", "Metro Manila", "Manila", 14.5995, 120.9842, 45),
    City("PH", "Metro Manila", "Quezon City", 14.6760, 121.0437, 30),
    City("PH", "Metro Manila", "Makati", 14.5547, 121.0244, 15),
    City("PH", "Cebu", "Cebu City", 10.3157, 123.8854, 35),
    City("PH", "Cebu", "Mandaue", 10.3236, 123.9223, 10),
    City("PH", "Davao del Sur", "Davao City", 7.1907, 125.4553, 35),
    City("PH", "Benguet", "Baguio", 16.4023, 120.5960, 15),
    City("PH", "Iloilo", "Iloilo City", 10.7202, 122.5621, 15),
    City("PH", "Misamis Oriental", "Cagayan de Oro", 8.4542, 124.6319, 15),
    City("PH", "Negros Occidental", "Bacolod", 10.6765, 122.9509, 12),
    City("US", "New York", "New York City", 40.7128, -74.0060, 40),
    City("US", "California", "Los Angeles", 34.0522, -118.2437, 40),
    City("US", "California", "San Francisco", 37.7749, -122.4194, 20),
    City("US", "Illinois", "Chicago", 41.8781, -87.6298, 30),
    City("US", "Texas", "Houston", 29.7604, -95.3698, 20),
    City("US", "Texas", "Dallas", 32.7767, -96.7970, 20),
    City("US", "Tennessee", "Nashville", 36.1627, -86.7816, 20),
    City("US", "Washington", "Seattle", 47.6062, -122.3321, 15),
    City("US", "Florida", "Miami", 25.7617, -80.1918, 20),
    City("US", "Louisiana", "New Orleans", 29.9511, -90.0715, 12),
    City("US", "Hawaii", "Honolulu", 21.3069, -157.8583, 10),
    City("JP", "Tokyo", "Tokyo", 35.6762, 139.6503, 35),
    City("JP", "Osaka", "Osaka", 34.6937, 135.5023, 20),
    City("JP", "Hokkaido", "Sapporo", 43.0618, 141.3545, 12),
    City("JP", "Fukuoka", "Fukuoka", 33.5904, 130.4017, 12),
    City("JP", "Aichi", "Nagoya", 35.1815, 136.9066, 12),
    City("GB", "England", "London", 51.5074, -0.1278, 40),
    City("GB", "England", "Manchester", 53.4808, -2.2426, 15),
    City("GB", "Scotland", "Glasgow", 55.8642, -4.2518, 12),
    City("GB", "Scotland", "Edinburgh", 55.9533, -3.1883, 12),
    City("GB", "Wales", "Cardiff", 51.4816, -3.1791, 10),
    City("GB", "Northern Ireland", "Belfast", 54.5973, -5.9301, 10),
    City("CA", "Ontario", "Toronto", 43.6532, -79.3832, 30),
    City("CA", "Quebec", "Montreal", 45.5017, -73.5673, 20),
    City("CA", "British Columbia", "Vancouver", 49.2827, -123.1207, 20),
    City("CA", "Alberta", "Calgary", 51.0447, -114.0719, 12),
    City("AU", "New South Wales", "Sydney", -33.8688, 151.2093, 30),
    City("AU", "Victoria", "Melbourne", -37.8136, 144.9631, 25),
    City("AU", "Queensland", "Brisbane", -27.4698, 153.0251, 15),
    City("AU", "Western Australia", "Perth", -31.9505, 115.8605, 12),
    City("KR", "Seoul", "Seoul", 37.5665, 126.9780, 30),
    City("KR", "Busan", "Busan", 35.1796, 129.0756, 15),
    City("KR", "Incheon", "Incheon", 37.4563, 126.7052, 10),
    City("DE", "Berlin", "Berlin", 52.5200, 13.4050, 20),
    City("DE", "Bavaria", "Munich", 48.1351, 11.5820, 15),
    City("SG", "", "Singapore", 1.3521, 103.8198, 15),
)

private val GENRES = listOf("pop", "rock", "news", "talk", "jazz", "christian", "country",
    "classical", "oldies", "dance", "hip hop", "rnb", "chill", "sports", "love songs")
private val BRANDS = listOf("Star", "Wave", "Bright", "River", "Metro", "Coast", "Sun", "Peak",
    "Harbor", "Blue", "Magic", "Energy", "Bay", "Capital", "Heart", "Spirit", "True", "Prime",
    "Sky", "Crystal", "Echo", "Pulse", "Max", "Urban")
// Stations with no place, in each country
private const val UNPLACED = 12

class Catalogue(base: String) {
    private val rows = ArrayList<List<String>>()

    init {
        fun add(name: String, link: String, code: String, tags: List<String>, city: City?) {
            val c = COUNTRIES.first { it.code == code }
            rows += listOf(name, link, code, c.name, tags.joinToString(","), c.language,
                city?.province ?: "", city?.name ?: "",
                city?.lat?.toString() ?: "", city?.lon?.toString() ?: "")
        }
        fun city(name: String) = CITIES.first { it.name == name }
        // The named stations that voice commands and tests ask for, first
        add("Love Radio", "$base/stream/love-radio.mp3", "PH", listOf("pop", "opm", "love songs"), city("Manila"))
        add("Manila News Radio", "$base/stream/manila-news.mp3", "PH", listOf("news", "talk"), city("Manila"))
        add("Davao News Radio", "$base/stream/davao-news.mp3", "PH", listOf("news"), city("Davao City"))
        add("Cebu Christian Radio", "$base/stream/cebu-christian.mp3", "PH", listOf("christian", "gospel"), city("Cebu City"))
        add("Broken Test FM", "$base/stream/broken.mp3", "PH", listOf("pop"), city("Manila"))
        add("Playlist Test FM", "$base/stream/list.m3u", "PH", listOf("pop"), city("Manila"))
        // Then the made ones: the cities' stations, and each country's stations with no place
        var n = 0
        fun made(c: Country, city: City?) {
            n++
            val genres = GENRES + c.genres
            val tags = linkedSetOf(genres[n * 7 % genres.size])
            if (n % 2 == 1) tags += genres[(n * 7 + 5) % genres.size]
            if ("christian" in tags) tags += "gospel"
            if (c.genres.isNotEmpty() && n % 3 == 0) tags += c.genres[0]
            add(name(n, city?.name ?: c.short, tags.first()), "$base/stream/$n.mp3", c.code, tags.toList(), city)
        }
        for (city in CITIES) repeat(city.stations) { made(COUNTRIES.first { it.code == city.code }, city) }
        for (c in COUNTRIES) repeat(UNPLACED) { made(c, null) }
    }

    /** Names such as "Star FM 95.3", "Wave Radio Manila", "Cebu City Sun 101.1", "Sky Jazz Tokyo". */
    private fun name(n: Int, place: String, genre: String): String {
        val brand = BRANDS[(n * 5 + n / BRANDS.size) % BRANDS.size]
        val freq = String.format(Locale.US, "%.1f", 88.1 + n * 37 % 100 * 0.2)
        return when (n % 4) {
            0 -> "$brand FM $freq"
            1 -> "$brand Radio $place"
            2 -> "$place $brand $freq"
            else -> "$brand ${genre.split(' ').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }} $place"
        }
    }

    val count get() = rows.size

    private val header = "# name\tstream\tcountry code\tcountry\tgenres\tlanguage\tprovince\tcity\tlatitude\tlongitude"

    /** The catalogue with place columns, or the older one with five columns. */
    fun text(places: Boolean): String =
        (listOf(if (places) header else header.split('\t').take(5).joinToString("\t")) +
            rows.map { (if (places) it else it.take(5)).joinToString("\t") })
            .joinToString("\n", postfix = "\n")

    fun serve(ex: HttpExchange) {
        val text = when (ex.requestURI.path) {
            "/radio/stations-places.txt" -> text(true)
            "/radio/stations.txt" -> text(false)
            else -> return ex.reply(404, "text/plain", "Not found".toByteArray())
        }
        var bytes = text.toByteArray()
        // Gzipped for a client that takes it, as a web server does
        if (ex.requestHeaders.getFirst("Accept-Encoding").orEmpty().contains("gzip")) {
            // Any Accept-Encoding that merely contains lowercase "gzip" gets a gzipped body here,
            // even "gzip;q=0", which HTTP content negotiation treats as refusing gzip, while
            // "GZIP" gets none, though HTTP's coding names ignore case.
            bytes = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(bytes) } }.toByteArray()
            ex.responseHeaders.set("Content-Encoding", "gzip")
        }
        ex.reply(200, "text/plain; charset=utf-8", bytes)
    }
}
