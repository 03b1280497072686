// Stands in for Open-Meteo (Weather.forecastUrl and Weather.geocodingUrl), in its own wire
// format. /v1/forecast gives the asked current and daily values for any coordinates, computed
// from the latitude, the season and the local time (timezone=auto: by longitude), with each
// place's weather of a day picked by a fixed rule from place and date. /v1/search finds the
// places whose name starts with the words, in the catalogue's table of cities.
package org.telnovio.radiogo.stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import org.json.JSONArray
import org.json.JSONObject

// WMO codes: clear and cloudy days most often, then fog, drizzle, rain, showers, thunder
private val CODES = intArrayOf(0, 0, 1, 1, 2, 2, 3, 3, 45, 51, 61, 63, 80, 95)

private fun problem(reason: String) = JSONObject().put("error", true).put("reason", reason)

private fun roundTenth(x: Double) = (x * 10).roundToInt() / 10.0

internal fun openMeteo(ex: HttpExchange) {
    val q = ex.query()
    when (ex.requestURI.path) {
        "/v1/forecast" -> forecast(ex, q)
        "/v1/search" -> search(ex, q)
        else -> ex.json(404, problem("Not found"))
    }
}

/** One day at one place: its weather code, mean temperature and half its daily range. */
private class Day(lat: Double, lon: Double, val date: LocalDate) {
    val random = Random(((lat * 10).roundToLong() * 3601 + (lon * 10).roundToLong()) * 100_003 + date.toEpochDay())
    // Warm near the equator, cooler toward the poles, with seasons away from the tropics:
    // summer peaks in late July in the north and in late January in the south
    val mean = 28 - 0.45 * maxOf(0.0, abs(lat) - 12) + 0.25 * maxOf(0.0, abs(lat) - 10) *
        cos(2 * PI * (date.dayOfYear - 200) / 365.25) * (if (lat < 0) -1 else 1)
    val code = CODES[random.nextInt(CODES.size)].let {
        when {
            mean < 1 && it == 80 -> 85       // snow showers
            mean < 1 && it in 51..63 -> 71   // snow
            else -> it
        }
    }
    val spread = 3 + random.nextInt(3) - (if (code >= 51) 1.5 else 0.0)
    val wind = 4 + random.nextInt(22) + random.nextDouble()
}

private fun forecast(ex: HttpExchange, q: Map<String, String>) {
    val lat = q["latitude"]?.toDoubleOrNull()
    val lon = q["longitude"]?.toDoubleOrNull()
    if (lat == null || lon == null) return ex.json(400, problem("Parameter 'latitude' and 'longitude' are required"))
    if (lat !in -90.0..90.0) return ex.json(400, problem("Latitude must be in range of -90 to 90°. Given: $lat."))
    if (lon !in -180.0..180.0) return ex.json(400, problem("Longitude must be in range of -180 to 180°. Given: $lon."))
    val days = q["forecast_days"]?.toIntOrNull() ?: 7
    if (days !in 1..16) return ex.json(400, problem("Forecast days is invalid. Allowed range 0 to 16."))
    val zone = when (val tz = q["timezone"] ?: "GMT") {
        "auto" -> ZoneId.ofOffset("GMT", ZoneOffset.ofHours((lon / 15).roundToInt()))
        else -> try { ZoneId.of(tz) } catch (e: Exception) { return ex.json(400, problem("Invalid timezone")) }
    }
    val now = LocalDateTime.now(zone)
    val offset = zone.rules.getOffset(Instant.now()).totalSeconds
    val json = JSONObject().put("latitude", lat).put("longitude", lon)
        .put("utc_offset_seconds", offset).put("timezone", zone.id)

    q["current"]?.let { asked ->
        val today = Day(lat, lon, now.toLocalDate())
        // Warmest at 3 pm, coolest at 3 am; damper at night and in rain
        val hour = now.hour + now.minute / 60.0
        val daily = cos(2 * PI * (hour - 15) / 24)
        val temp = today.mean + today.spread * daily
        val humidity = (60 - 15 * daily + (if (today.code >= 51) 15 else 0) +
            (if (abs(lat) < 23) 10 else 0)).coerceIn(15.0, 100.0).roundToInt()
        val feels = when {
            temp >= 26 -> temp + (humidity - 40) * 0.1
            temp <= 10 -> temp - today.wind * 0.12
            else -> temp - today.wind * 0.05
        }
        val values = mapOf("temperature_2m" to roundTenth(temp), "apparent_temperature" to roundTenth(feels),
            "relative_humidity_2m" to humidity, "wind_speed_10m" to roundTenth(today.wind),
            "weather_code" to today.code)
        val current = JSONObject()
            .put("time", now.withMinute(now.minute / 15 * 15).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")))
            .put("interval", 900)
        for (v in asked.split(',')) {
            current.put(v, values[v] ?: return ex.json(400, problem("Cannot initialize WeatherVariable from invalid String value $v")))
        }
        json.put("current", current)
    }

    q["daily"]?.let { asked ->
        val list = (0 until days).map { Day(lat, lon, now.toLocalDate().plusDays(it.toLong())) }
        val daily = JSONObject().put("time", JSONArray(list.map { it.date.toString() }))
        for (v in asked.split(',')) {
            val values: List<Any> = when (v) {
                "weather_code" -> list.map { it.code }
                "temperature_2m_max" -> list.map { roundTenth(it.mean + it.spread) }
                "temperature_2m_min" -> list.map { roundTenth(it.mean - it.spread) }
                else -> return ex.json(400, problem("Cannot initialize DailyWeatherVariable from invalid String value $v"))
            }
            daily.put(v, JSONArray(values))
        }
        json.put("daily", daily)
    }
    ex.json(200, json)
}

private fun search(ex: HttpExchange, q: Map<String, String>) {
    val name = q["name"]?.trim() ?: return ex.json(400, problem("Parameter 'name' is required"))
    val count = (q["count"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
    // One letter finds nothing, as there
    val hits = if (name.length < 2) emptyList()
        else CITIES.filter { it.name.startsWith(name, ignoreCase = true) }.take(count)
    val json = JSONObject()
    // With nothing found, "results" is left out
    if (hits.isNotEmpty()) json.put("results", JSONArray(hits.map { c ->
        JSONObject().put("id", CITIES.indexOf(c) + 1).put("name", c.name)
            .put("latitude", c.lat).put("longitude", c.lon).put("country_code", c.code)
            .put("country", COUNTRIES.first { it.code == c.code }.short)
            .apply { if (c.province.isNotEmpty()) put("admin1", c.province) }
    }))
    ex.json(200, json)
}
