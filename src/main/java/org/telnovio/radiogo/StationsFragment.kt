/*
 * Builds a station list screen from its fragment arguments: the "kind" argument chooses between
 * the Recently played list read from Store and a catalog group whose stations are fetched through
 * StationList.query away from the main thread. The companion factories write kind, title and group
 * into the arguments bundle, and every getter reads them back through requireArguments, so a
 * fragment created without a factory throws on first access. Only the history variant reacts to
 * Store changes. Tapping a station plays it, and the clear row wipes history.
 */
package org.telnovio.radiogo

import android.os.Bundle

/// One fragment for station lists: Recently played and a catalog group
/// (Country / Near you / City).
class StationsFragment : ListScreen() {

    override val title: String
        get() = requireArguments().getString("title")!!

    private val kind: String
        get() = requireArguments().getString("kind")!!

    /**
     * Group lists do not read from Store, so only the history list is rebuilt when Store changes.
     */
    override fun onStoreChanged() {
        if (kind == "history") refresh()
    }

    override fun refresh() {
        when (kind) {
            "history" -> {
                val h = Store.get(requireContext()).history
                // The "clear" action row is appended only when history has entries, so an empty
                // history shows only the empty message.
                val rows: List<Row> = h.map { Row.StationRow(it) } +
                    if (h.isEmpty()) emptyList()
                    else listOf(Row.ItemRow("clear", getString(R.string.clear_history)))
                show(rows, "Nothing played yet.")
            }
            else -> {
                if (!listReady()) return
                val g = requireArguments().getGroup() ?: return
                // The callback arrives later on the main thread, so isAdded drops results that
                // come back after the fragment has been detached.
                StationList.query({ Catalog.stationsOf(g) }) { stations ->
                    if (isAdded) show(stations.map { Row.StationRow(it) }, "No stations here.")
                }
            }
        }
    }

    override fun onRow(row: Row) {
        when (row) {
            is Row.StationRow -> PlayerHub.play(requireContext(), row.station)
            is Row.ItemRow -> if (row.id == "clear") {
                // Clearing saves an empty history file and notifies every Store listener.
                Store.get(requireContext()).clearHistory()
                main.say("Recently played cleared.")
            }
            else -> {}
        }
    }

    companion object {
        fun of(g: Group): StationsFragment = StationsFragment().apply {
            arguments = Bundle().apply {
                putString("kind", "group")
                // City and near-city groups get "Stations in <city>", and all other kinds fall
                // back to the group name.
                putString("title", when (g.kind) {
                    Group.Kind.NEAR_CITY, Group.Kind.CITY -> "Stations in ${g.city}"
                    Group.Kind.COUNTRY -> g.name
                    else -> g.name
                })
                putGroup(g)
            }
        }

        fun history(): StationsFragment = StationsFragment().apply {
            arguments = Bundle().apply {
                putString("kind", "history")
                putString("title", "Recently played")
            }
        }
    }
}
