/*
 * Lists the favorites from Store as station rows, rebuilds the list on every store change, and
 * shows a hint when there are none; a tap on a station row plays it through PlayerHub.
 */
package org.telnovio.radiogo

/** The saved favorite stations; a tap plays one. */
class FavoritesFragment : ListScreen() {

    override val title get() = getString(R.string.tab_favorites)

    override fun refresh() {
        val favs = Store.get(requireContext()).favorites
        show(favs.map { Row.StationRow(it, true) },
            "No favorites yet. Find a station in Browse or Search, then add it to your favorites.")
    }
    override fun onStoreChanged() = refresh()

    override fun onRow(row: Row) {
        if (row is Row.StationRow) PlayerHub.play(requireContext(), row.station)
    }
}
