/*
 * Lists cities with stations near where the listener is, nearest first. refresh() draws the cached
 * result when there is one and otherwise starts load(). load() asks once for coarse location and
 * then queries a place, taken from Weather.here or else the saved weather place, paired with
 * Catalog.near for it. The callback stores the place name in from and the groups in found, then
 * calls refresh() again to draw them. The "again" rows clear the result and run load() anew.
 */
package org.telnovio.radiogo

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts

// Cities with stations near the listener's place, nearest first.
class NearFragment : ListScreen() {

    override val title = "Near me"

    /**
     * Null until a query succeeds; while null, refresh() starts a load instead of drawing rows.
     */
    private var found: List<Group>? = null
    private var from = ""
    /**
     * Keeps refresh() from starting a second query while one is still pending.
     */
    private var loading = false
    private var asked = false

    override fun refresh() {
        if (!listReady()) return
        val groups = found
        if (groups != null) {
            show(
                listOf(Row.ItemRow(
                    "from",
                    "Cities near $from, nearest first",
                )) + groups.map { Row.GroupRow(it) } +
                    Row.ItemRow("again", "Look again"),
            )
            return
        }
        if (!loading) load()
    }

    private fun load() {
        val ctx = requireContext().applicationContext

        // Only the coarse bearing is wanted. When it is missing, ask once; if location is refused or
        // off, fall back to the place the Weather tab holds.
        if (!asked && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Set before launching because askLocation calls load() again, and without the flag a
            // refusal would prompt again and again.
            asked = true
            askLocation.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            return
        }

        loading = true
        show(emptyList(), "Finding where you are...")
        StationList.query(
            {
                val here = Weather.here(ctx) ?: Store.get(ctx).weatherPlace
                if (here == null) null else here to Catalog.near(here.lat, here.lon)
            },
        ) { result ->
            loading = false
            // The answer can come after the fragment is detached, when there is no screen to show
            // it on.
            if (!isAdded) return@query

            // Null means neither a location fix nor a saved weather place was found.
            if (result == null) {
                val excuse = "Radio Go cannot tell where you are. Turn on location, or " +
                    "choose a city for the weather: Browse, Weather, Place."
                show(listOf(Row.ItemRow("again", "Try again")), excuse)
                main.say("Radio Go cannot tell where you are. Turn on location, or choose a city in Weather.")
                return@query
            }

            val (place, groups) = result
            from = place.name
            found = groups
            // With found now set, refresh() takes its first branch and draws the header, the
            // groups and "Look again".
            refresh()
            main.say(
                if (groups.isEmpty()) "No cities with stations were found near $from."
                else "Cities near $from, nearest first.",
            )
        }
    }

    private val askLocation =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // However it is answered, load once more - from a fix, or failing that, the saved place.
            load()
        }

    override fun onRow(row: Row) {
        when (row) {
            is Row.GroupRow -> openGroup(main, row.group)
            is Row.ItemRow -> if (row.id == "again") {
                // Cleared so that a refresh() during the new query does not redraw the old cities.
                found = null
                load()
            }
            else -> {}
        }
    }
}
