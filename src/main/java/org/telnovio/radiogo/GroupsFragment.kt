package org.telnovio.radiogo

import android.os.Bundle

/**
 * One level of the folder stack: the country list at the top, and every Country / Province below
 * it as its own screen with its own back and title.
 */
class GroupsFragment : ListScreen() {

    /**
     * Null on the top level, whose arguments are an empty Bundle with no group put in.
     */
    private val group get() = requireArguments().getGroup()

    companion object {
        fun countries() = GroupsFragment().apply { arguments = Bundle() }
        fun of(g: Group) = GroupsFragment().apply { arguments = Bundle().apply { putGroup(g) } }
    }

    /** The top level shows Browse by; a drill-down is titled after its group. */
    override val title get() = group?.let {
        // Province rows are titled by their province field, not by their name.
        if (it.kind == Group.Kind.PROVINCE) it.province else it.name
    } ?: getString(R.string.by_country)

    override fun refresh() {
        if (!listReady()) return
        // The group is captured once, so the result is shown for the same group that was queried.
        val loadingGroup = group
        StationList.query({
            if (loadingGroup == null) Catalog.countries()
            else if (loadingGroup.kind == Group.Kind.PROVINCE) Catalog.provinceMenu(loadingGroup)
            else Catalog.countryMenu(loadingGroup)
        }) { items ->
            if (!isAdded) return@query
            val rows: MutableList<Row> = mutableListOf()
            // The nearby entry appears only at the top level and only when the catalog has places.
            if (loadingGroup == null && Catalog.hasPlaces) rows += nearRow()
            rows += items.map(Row::GroupRow)
            show(rows, "No stations here.")
        }
    }

    override fun onRow(row: Row) {
        // The nearby entry is an ItemRow identified by the id "near", not a GroupRow.
        if (row is Row.ItemRow && row.id == "near") main.open(NearFragment())
        else if (row is Row.GroupRow) openGroup(main, row.group)
    }
}
