package org.telnovio.radiogo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * The weather for the chosen place or the device's location, from Open-Meteo's forecast and
 * geocoding APIs. The last forecast is kept in Store as the raw JSON.
 */
object Weather {

    /** Addresses of the forecast and the place search; settings, as Online.base is. */
    var forecastUrl = "https://api.open-meteo.com/v1/forecast"
    var geocodingUrl = "https://geocoding-api.open-meteo.com/v1/search"

    // A forecast younger than this is shown without asking again.
    private const val FRESH_MS = 30L * 60 * 1000

    /** A named point on the map. */
    data class Place(val name: String, val lat: Double, val lon: Double) {
        // The name goes last, so a name holding '|' still reads back whole.
        fun toLine() = "$lat|$lon|$name"

        companion object {
            /** Null for a missing or unreadable line. */
            fun fromLine(line: String?): Place? {
                val parts = line?.split('|', limit = 3) ?: return null
                if (parts.size < 3 || parts[2].isBlank()) return null
                val lat = parts[0].toDoubleOrNull() ?: return null
                val lon = parts[1].toDoubleOrNull() ?: return null
                return Place(parts[2], lat, lon)
            }
        }
    }

    /** One day of the forecast: date as yyyy-MM-dd, WMO code, high and low in degrees. */
    data class Day(val date: String, val code: Int, val max: Int, val min: Int)

    /** Conditions now at place, fetched at time (epoch ms), and the days ahead. */
    class Forecast(
        val place: String,
        val temp: Int,
        val feels: Int,
        val humidity: Int,
        val wind: Int,       // kilometers an hour
        val code: Int,
        val time: Long,
        val days: List<Day>,
    ) {
        /** A sentence to show and say, for example "Manila: 31 degrees, partly cloudy". */
        val summary: String
            get() = "${place.replaceFirstChar { it.uppercase() }}: $temp degrees, " +
                describe(code).lowercase()
    }

    /** The stored forecast, or null when there is none or it can't be read. */
    fun cached(context: Context): Forecast? {
        val store = Store.get(context)
        val json = store.weatherJson ?: return null
        return try { parse(json, store.weatherPlaceName, store.weatherTime) } catch (e: Exception) { null }
    }

    fun fresh(context: Context): Boolean =
        System.currentTimeMillis() - Store.get(context).weatherTime < FRESH_MS

    /**
     * Downloads the forecast for the saved place, else for the device's location, and stores it.
     * Throws Exception("NOPLACE") with neither, and on any network or format failure.
     */
    fun fetch(context: Context): Forecast {
        val store = Store.get(context)
        val place = store.weatherPlace ?: here(context) ?: throw Exception("NOPLACE")
        val json = get(forecastUrl + "?latitude=${place.lat}&longitude=${place.lon}" +
            "&current=temperature_2m,apparent_temperature,relative_humidity_2m,wind_speed_10m,weather_code" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min&timezone=auto&forecast_days=7")
        val now = System.currentTimeMillis()
        // Parsed before it is stored, so a bad answer never replaces a good cache.
        val forecast = parse(json, place.name, now)
        store.weatherJson = json
        store.weatherPlaceName = place.name
        store.weatherTime = now
        return forecast
    }

    /** Places matching the words, named with their region and country. Throws on failure. */
    fun search(words: String): List<Place> {
        val q = URLEncoder.encode(words, "UTF-8").replace("+", "%20")
        val json = JSONObject(get("$geocodingUrl?name=$q&count=10&language=en&format=json"))
        // "results" is left out when nothing is found.
        val results = json.optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).map { i ->
            val r = results.getJSONObject(i)
            val name = r.getString("name")
            val parts = listOf(name, r.optString("admin1"), r.optString("country"))
                .filter { it.isNotEmpty() }.distinct()
            Place(parts.joinToString(", "), r.getDouble("latitude"), r.getDouble("longitude"))
        }
    }

    /** The device's last known coarse location, or null without the permission or a fix. */
    fun here(context: Context): Place? {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER,
            LocationManager.GPS_PROVIDER)) {
            // A provider the device lacks, or one the permission doesn't cover, is skipped.
            val fix = try { lm.getLastKnownLocation(provider) } catch (e: Exception) { null }
            if (fix != null) return Place("your location", fix.latitude, fix.longitude)
        }
        return null
    }

    /** A WMO weather code in words. */
    fun describe(code: Int): String = when (code) {
        0 -> "Clear sky"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        in 51..57 -> "Drizzle"
        in 61..67 -> "Rain"
        in 71..77 -> "Snow"
        in 80..82 -> "Rain showers"
        85, 86 -> "Snow showers"
        in 95..99 -> "Thunderstorm"
        else -> "Unknown weather"
    }

    /** A day's line, for example "Tomorrow: rain, 30 to 24 degrees"; index 0 is today. */
    fun line(day: Day, index: Int): String {
        val name = when (index) {
            0 -> "Today"
            1 -> "Tomorrow"
            else -> try {
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day.date)
                SimpleDateFormat("EEEE", Locale.US).format(date!!)
            } catch (e: Exception) { day.date }
        }
        return "$name: ${describe(day.code).lowercase()}, ${day.max} to ${day.min} degrees"
    }

    // Open-Meteo's answer: "current" values and "daily" arrays of the same length.
    private fun parse(text: String, place: String, time: Long): Forecast {
        val json = JSONObject(text)
        val now = json.getJSONObject("current")
        val daily = json.getJSONObject("daily")
        val dates = daily.getJSONArray("time")
        val codes = daily.getJSONArray("weather_code")
        val max = daily.getJSONArray("temperature_2m_max")
        val min = daily.getJSONArray("temperature_2m_min")
        val days = (0 until dates.length()).map { i ->
            Day(dates.getString(i), codes.getInt(i),
                max.getDouble(i).roundToInt(), min.getDouble(i).roundToInt())
        }
        return Forecast(
            place,
            now.getDouble("temperature_2m").roundToInt(),
            now.getDouble("apparent_temperature").roundToInt(),
            now.getDouble("relative_humidity_2m").roundToInt(),
            now.getDouble("wind_speed_10m").roundToInt(),
            now.getInt("weather_code"),
            time,
            days,
        )
    }

    // The body of a 200 answer; anything else throws.
    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "RadioGo-Android/1.2.0")
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }
}
