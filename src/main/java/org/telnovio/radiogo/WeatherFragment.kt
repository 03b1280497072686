/*
 * Shows the weather as a list of spoken rows and fetches it when the cached data is missing or not
 * fresh. refresh() builds rows from Weather.cached: current conditions, one line per forecast day
 * and the update time, then the place, refresh and credit rows. load() first asks for coarse
 * location when no city is stored, and the permission callback calls load again. The fetch runs
 * through StationList.query, and its done callback redraws the rows on success. Results and errors
 * are spoken only when say is true.
 */
package org.telnovio.radiogo

import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WeatherFragment : ListScreen() {
    override val title = "Weather"

    /**
     * Set while a fetch is in flight, so refresh() does not start a second one. It is cleared
     * before the isAdded check, so it resets even if the fragment has gone.
     */
    private var loading = false

    override fun refresh() {
        val c = requireContext()
        val w = Weather.cached(c)
        val store = Store.get(c)
        val rows = mutableListOf<Row>()
        if (w != null) {
            val cond = Weather.describe(w.code).lowercase()
            rows.add(
                Row.ItemRow(
                    "now", "Now: ${w.temp} degrees, $cond",
                    w.place
                )
            )
            rows.add(Row.ItemRow("feels", "Feels like ${w.feels} degrees"))
            rows.add(
                Row.ItemRow(
                    "humid",
                    "Humidity ${w.humidity} percent, wind ${w.wind} kilometers an hour"
                )
            )
            // The index gives each day row a unique id such as day0 or day1, and it is also passed
            // to Weather.line.
            w.days.forEachIndexed { i, d ->
                rows.add(Row.ItemRow("day$i", Weather.line(d, i)))
            }
            // With "h:mm a" in Locale.US, a time of 14:05 shows as "2:05 PM".
            val fmt = SimpleDateFormat("h:mm a", Locale.US)
            rows.add(Row.ItemRow("updated", "Updated ${fmt.format(Date(w.time))}"))
        }
        // With no stored place, load() uses the device location.
        val place = store.weatherPlace?.name ?: "your location"
        rows.add(
            Row.ItemRow(
                "place", "Place: $place",
                "Change", R.drawable.ic_browse
            )
        )
        rows.add(Row.ItemRow("refresh", "Refresh"))
        rows.add(Row.ItemRow("credit", "Weather data by Open-Meteo.com"))
        show(rows, "")
        // Automatic loads pass false, so failures here stay silent. Only Refresh, Place and a
        // granted permission speak.
        if (!loading && (w == null || !Weather.fresh(c))) {
            load(false)
        }
    }

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the fragment is created.
     */
    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) load(true) else
            main.say("Without your location, choose a city for the weather: Place.")
    }

    private fun load(say: Boolean) {
        // The application context is captured by the background lambda, so it stays valid after
        // the fragment detaches.
        val c = requireContext().applicationContext
        val store = Store.get(c)
        // Without a chosen city the device location is needed, so ask for it first.
        if (store.weatherPlace == null &&
            c.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            askLocation.launch(android.Manifest.permission.ACCESS_COARSE_LOCATION)
            return
        }
        loading = true
        empty.text = "Getting the weather..."
        empty.visibility = View.VISIBLE
        StationList.query(
            {
                // Wrapping the result lets done handle a failed fetch instead of the exception
                // escaping the worker.
                try {
                    Result.success(Weather.fetch(c))
                } catch (e: Exception) {
                    Result.failure(e)
                }
            },
            done = { result ->
                loading = false
                if (isAdded) {
                    empty.visibility = View.GONE
                    result.fold(
                        onSuccess = {
                            refresh()
                            if (say) main.say(it.summary)
                        },
                        onFailure = {
                            if (!say) return@fold
                            if (it.message == "NOPLACE") {
                                main.say("Your location is not known. Turn on location, " +
                                    "or choose a city: Place.")
                            } else {
                                main.say("The weather could not be loaded. " +
                                    "Check the internet.")
                            }
                        },
                    )
                }
            })
    }

    override fun onRow(row: Row) {
        // Rows that are not ItemRow become null and match no branch.
        when ((row as? Row.ItemRow)?.id) {
            "place" -> Dialogs.weatherPlace(main) {
                // Resets the stored weather time before loading for the newly chosen place.
                Store.get(requireContext()).weatherTime = 0
                load(true)
            }
            "refresh" -> load(true)
        }
    }
}
