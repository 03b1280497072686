package org.telnovio.radiogo

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream

// The station catalogue: browse by country, genre and place, search by
// name, and play directly - it carries direct stream URLs, no lookup
// needed. The downloaded file stays cached on disk.
object Catalog {

    // Catalogue with place columns (province, city, coordinates)
    var URL_LIST = "https://catalog.example/radio/stations-places.txt"
    // Older catalogue without place columns, used as a fallback
    var URL_OLD = "https://catalog.example/radio/stations.txt"
    private const val DAY_MS = 24L * 60 * 60 * 1000

    private class Entry(
        val station: Station,
        val code: String,          // country code, upper case
        val tags: List<String>,    // genre tags, lower case
        val search: String,        // lowercased name + country + tags + place
        // place columns; empty/NaN for the older format
        val province: String = "",
        val city: String = "",
        val lat: Double = Double.NaN,
        val lon: Double = Double.NaN,
    )

    @Volatile private var all: List<Entry> = emptyList()

    // Whether the current catalogue carries province/city/coords (false
    // for an older-format file - the UI then offers no region drill-down)
    @Volatile var hasPlaces = false
        private set

    val ready get() = all.isNotEmpty()
    val count get() = all.size

    private fun cacheFile(dir: File) = File(dir, "stations-places.txt")
    private fun oldCacheFile(dir: File) = File(dir, "stations.txt")

    // Should the catalogue be (re)fetched: nothing loaded, no places,
    // no cache file, or a cache a day old or more?
    fun needsRefresh(dir: File): Boolean {
        val f = cacheFile(dir)
        return !ready || !hasPlaces || !f.exists() ||
            System.currentTimeMillis() - f.lastModified() >= DAY_MS
    }

    // Load the on-disk cache (old filename kept as a fallback, same
    // parser). True if it parsed; false on any error (so the caller
    // falls back to download).
    fun loadCache(dir: File): Boolean {
        for (f in listOf(cacheFile(dir), oldCacheFile(dir))) {
            if (f.exists() && (try { use(f.readLines()) } catch (e: Exception) { false })) {
                return true
            }
        }
        return false
    }

    // Fetch the new catalogue first; if that fails or doesn't parse,
    // fall back to the old one
    @Throws(IOException::class)
    fun download(dir: File, userAgent: String): Boolean {
        if (try { download(dir, userAgent, URL_LIST, cacheFile(dir)) } catch (e: Exception) { false }) return true
        return download(dir, userAgent, URL_OLD, oldCacheFile(dir))
    }

    @Throws(IOException::class)
    private fun download(dir: File, userAgent: String, url: String, target: File): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 30000
        conn.readTimeout = 60000
        conn.setRequestProperty("User-Agent", userAgent)
        conn.setRequestProperty("Accept-Encoding", "gzip")
        try {
            if (conn.responseCode != 200) return false
            val text = (if (conn.contentEncoding.equals("gzip", true)) {
                GZIPInputStream(conn.inputStream)
            } else {
                conn.inputStream
            }).use { String(it.readBytes(), Charsets.UTF_8) }
            // validate by parsing; write only if it parses
            if (!use(text.split("\r\n", "\n"))) return false
            val tmp = File(dir, target.name + ".new")
            tmp.writeText(text, Charsets.UTF_8)
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
            return true
        } finally {
            conn.disconnect()
        }
    }

    // Parse tab-separated lines into the index. Handles both the older
    // schema and the one with place columns (10 or more columns). False
    // on a short list, so an error page or an oddball file can't
    // replace a good catalogue.
    fun use(lines: List<String>): Boolean {
        val entries = ArrayList<Entry>(50000)
        var geo = 0
        val seen = HashSet<String>()  // no duplicate stations by URL
        for (line in lines) {
            if (line.isEmpty() || line[0] == '#') continue
            val c = line.split('\t')
            if (c.size < 4) continue
            val id = c[0].trim()
            val url = c[1].trim()
            if (id.isEmpty() || !url.startsWith("http", true)) continue
            if (!seen.add(url.lowercase())) continue
            val country = niceCountry(c[3].trim())
            val tags = if (c.size > 4) {
                c[4].split(',').map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() }.distinct()
            } else {
                emptyList()
            }
            // place columns: province, city, then coordinates
            var province = ""
            var city = ""
            var lat = Double.NaN
            var lon = Double.NaN
            if (c.size >= 10) {
                province = c[6].trim()
                city = c[7].trim()
                if (city.isNotEmpty()) {
                    lat = c[8].trim().toDoubleOrNull() ?: Double.NaN
                    lon = c[9].trim().toDoubleOrNull() ?: Double.NaN
                }
                if (province.isNotEmpty() || city.isNotEmpty()) geo++
            }
            entries += Entry(
                station = Station(id, url, country, tags.take(4).joinToString(", ")),
                code = c[2].trim().uppercase(),
                tags = tags,
                search = (id + " " + country + " " + tags.joinToString(" ") + " " +
                    province + " " + city).lowercase(),
                province = province,
                city = city,
                lat = lat,
                lon = lon,
            )
        }
        if (entries.size < 1000) return false
        all = entries
        hasPlaces = geo > 0
        return true
    }

    // Countries with station counts, sorted by name
    fun countries(): List<Group> {
        return all.filter { it.code.isNotEmpty() }
            .groupBy { it.code }
            .map { (code, es) ->
                Group(name = es.first().station.country.ifEmpty { code },
                      code = code, count = es.size)
            }
            .sortedWith(compareBy(
                { if (it.code == "") 0 else if (it.code == "") 1 else 2 },
                { it.name.lowercase() },
            ))
    }

    // Genres with station counts, sorted by name, for genres big enough
    // to browse usefully; the name is capitalized, the stored tag stays
    // lowercase for lookups
    fun genres(): List<Group> {
        val counts = HashMap<String, Int>()
        for (e in all) for (t in e.tags) counts[t] = (counts[t] ?: 0) + 1
        return counts.filter { it.value >= 15 && it.key.length > 1 }
            .map { (tag, n) ->
                Group(name = tag.replaceFirstChar { it.titlecase(Locale.ROOT) },
                      code = tag, count = n)
            }
            .sortedBy { it.name.lowercase() }
    }

    // Stations of one country, by ISO code (e.g. "JP")
    fun byCountry(code: String): List<Station> =
        all.filter { it.code == code.uppercase() }.map { it.station }

    // ---- Sub-countries: provinces, cities, "near me" ----

    private fun inCountry(code: String) = all.filter { it.code == code.uppercase() }

    // Provinces and cities may differ in case, so compare
    // case-insensitively
    private fun same(a: String, b: String) = a.equals(b, ignoreCase = true)

    // A country's navigation level: its provinces (each drilling on),
    // plus ungrouped city stations as direct city nodes; empty
    // (caller treats it as a flat station list) when the catalogue
    // carries no geo data for this country at all
    fun countryMenu(country: Group): List<Group> {
        val es = inCountry(country.code)
        if (es.none { it.province.isNotEmpty() || it.city.isNotEmpty() }) return emptyList()
        val out = mutableListOf(Group("All stations in ${country.name}",
            country.code, es.size, Group.Kind.ALL_COUNTRY, country.name))
        out += es.filter { it.province.isNotEmpty() }
            .groupBy { it.province.lowercase() }
            .map { (_, ps) ->
                Group(ps.first().province, country.code, ps.size,
                    Group.Kind.PROVINCE, country.name, ps.first().province)
            }
            .sortedWith(byName)
        out += cities(es.filter { it.province.isEmpty() && it.city.isNotEmpty() },
            country.code, country.name, "")
        val rest = es.count { it.province.isEmpty() && it.city.isEmpty() }
        if (rest > 0) out += Group("Other stations in ${country.name}",
            country.code, rest, Group.Kind.OTHER, country.name)
        return out
    }

    // Level 3: a province's cities, with an "All stations" entry first
    fun provinceMenu(prov: Group): List<Group> {
        val es = inCountry(prov.code).filter { same(it.province, prov.province) }
        return listOf(Group("All stations in ${prov.province}", prov.code, es.size,
            Group.Kind.ALL_PROVINCE, prov.country, prov.province)) +
            cities(es.filter { it.city.isNotEmpty() },
                prov.code, prov.country, prov.province)
    }

    private fun cities(es: List<Entry>, code: String, country: String,
                       province: String) = es.groupBy { it.city.lowercase() }
        .map { (_, cs) ->
            Group(cs.first().city, code, cs.size, Group.Kind.CITY,
                country, province, cs.first().city)
        }
        .sortedWith(byName)

    // Every station behind a node, in catalogue order
    fun stationsOf(g: Group): List<Station> {
        val inC = inCountry(g.code)
        return when (g.kind) {
            Group.Kind.ALL_PROVINCE -> inC.filter { same(it.province, g.province) }
            Group.Kind.PROVINCE -> inC.filter { same(it.province, g.province) }
            Group.Kind.CITY, Group.Kind.NEAR_CITY -> inC.filter { same(it.province, g.province) &&
                same(it.city, g.city) }
            Group.Kind.OTHER -> inC.filter { it.province.isEmpty() && it.city.isEmpty() }
            else -> inC  // ALL_COUNTRY
        }.map { it.station }
    }

    // Cities across the whole catalogue by proximity, nearest first,
    // for the "near me" node; computed on demand
    fun near(lat: Double, lon: Double, count: Int = 60): List<Group> {
        return all.filter { it.city.isNotEmpty() && !it.lat.isNaN() }
            .groupBy { "${it.code}|${it.province}|${it.city}".lowercase() }
            .map { (_, es) ->
                val e = es.first()
                Group(e.city, e.code, es.size, Group.Kind.NEAR_CITY,
                    e.station.country, e.province, e.city, km(lat, lon, e.lat, e.lon))
            }
            .sortedBy { it.km }
            .take(count)
    }

    // Degrees to radians
    private fun radians(d: Double) = Math.toRadians(d)

    // Great-circle distance in km (haversine)
    fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val h = Math.pow(Math.sin(radians(lat2 - lat1) / 2), 2.0) +
            Math.cos(radians(lat1)) * Math.cos(radians(lat2)) *
            Math.pow(Math.sin(radians(lon2 - lon1) / 2), 2.0)
        return 2 * 6371.0 * Math.asin(minOf(1.0, Math.sqrt(h)))
    }

    private val byName = compareBy<Group> { it.name.lowercase() }

    // Long official names ("The United States Of America") become the
    // short common ones, at parse time so it covers every view
    fun niceCountry(c: String): String {
        val s = if (c.startsWith("The ", true)) c.substring(4) else c
        return when {
            s.equals("United States Of America", true) -> "United States"
            s.equals("United Kingdom Of Great Britain And Northern Ireland", true) ->
                "United Kingdom"
            else -> s
        }
    }

    // Which place the words may name: a city by that name (the one with
    // the most stations) beats a province by that name
    fun findPlace(words: String): Group? {
        val s = words.trim()
        if (s.length < 3) return null
        return all.filter { it.city.isNotEmpty() &&
                (same(it.city, s) || same(it.city, "$s City") ||
                    same(it.city.replace(" City", ""), s)) }
            .groupBy { "${it.code}|${it.province}|${it.city}".lowercase() }
            .maxByOrNull { it.value.size }
            ?.let {
                val e = it.value.first()
                Group(e.city, e.code, it.value.size, Group.Kind.CITY,
                    e.station.country, e.province, e.city)
            }
            ?: all.filter { it.province.isNotEmpty() && same(it.province, s) }
                .groupBy { "${it.code}|${it.province}".lowercase() }
                .maxByOrNull { it.value.size }
                ?.let {
                    val e = it.value.first()
                    Group(e.province, e.code, it.value.size, Group.Kind.PROVINCE,
                        e.station.country, e.province)
                }
    }

    fun byGenre(tag: String): List<Station> {
        val t = tag.lowercase()
        return all.filter { t in it.tags }.map { it.station }
    }

    // Word-match search over name, country, genres and place; name
    // matches rank first
    fun search(words: String): List<Station> {
        val parts = words.lowercase().split(' ').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return emptyList()
        val joined = parts.joinToString(" ")
        return all.withIndex()
            .filter { (_, e) -> parts.all { it in e.search } }
            .sortedWith(compareBy(
                { (_, e) ->
                    val n = e.station.name.lowercase()
                    when {
                        n.startsWith(joined) -> 0
                        (" $n").contains(" ${parts[0]}") -> 1
                        else -> 2
                    }
                },
                { (i, _) -> i },  // deterministic, catalogue order within rank
            ))
            .take(1000)  // cap the result list
            .map { (_, e) -> e.station }
    }
}
