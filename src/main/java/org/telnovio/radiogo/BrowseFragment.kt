/*
 * Front screen of the catalog. refresh lists weather, recent history, a nearby row built by
 * nearRow, countries and add-by-link, and onRow sends each row id to a new screen or to the
 * add-by-link dialog.
 */
package org.telnovio.radiogo

import org.telnovio.radiogo.Row.ItemRow

// Browse — the catalog front door: weather, history, nearby, countries and
// adding a station by link.
class BrowseFragment : ListScreen() {
    override val title get() = getString(R.string.tab_browse)

    override fun refresh() {
        // The count shows only once Catalog.ready is true; "%,d" groups digits, so 30000 shows as
        // "30,000 stations" in an English locale.
        val status = if (Catalog.ready) "%,d stations".format(Catalog.count) else ""
        val ctx = requireContext()
        // Only the cached weather is read here; with nothing cached the subtitle falls back to a
        // tap prompt.
        val weather = Weather.cached(ctx)
        show(
            listOf(
                ItemRow("weather", "Weather",
                    subtitle = weather?.summary ?: "Tap to see the weather",
                    icon = R.drawable.ic_weather, opens = true),
                ItemRow("history", getString(R.string.recently_played), icon = R.drawable.ic_history, opens = true),
                nearRow(),
                ItemRow("countries", getString(R.string.by_country), subtitle = status, icon = R.drawable.ic_browse, opens = true),
                ItemRow("link", getString(R.string.add_by_link), icon = R.drawable.ic_link)
            )
        )
    }

    override fun onRow(row: Row) {
        // These ids must match the ones given in refresh; "near" has to be the id of the row
        // returned by nearRow.
        when ((row as? ItemRow)?.id) {
            "weather" -> main.open(WeatherFragment())
            "history" -> main.open(StationsFragment.history())
            "near" -> main.open(NearFragment())
            "countries" -> main.open(GroupsFragment.countries())
            "link" -> Dialogs.addByLink(main)
        }
    }
}
