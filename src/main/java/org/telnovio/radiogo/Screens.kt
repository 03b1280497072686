package org.telnovio.radiogo

/** The "Near me" row, which lists stations in the closest cities */
fun nearRow() = Row.ItemRow(
    "near", "Near me", "Stations in the cities closest to you",
    R.drawable.ic_place, opens = true,
)

/** Open a group: a country with a menu and a province open a menu screen,
    everything else goes straight to stations */
fun openGroup(main: MainActivity, g: Group) = main.open(
    when (g.kind) {
        // A country opens a menu only when places are loaded and its menu has entries; otherwise
        // it goes to stations.
        Group.Kind.COUNTRY ->
            if (Catalog.hasPlaces && Catalog.countryMenu(g).isNotEmpty()) GroupsFragment.of(g)
            else StationsFragment.of(g)
        Group.Kind.PROVINCE -> GroupsFragment.of(g)
        else -> StationsFragment.of(g)
    }
)

/**
 * The keys must match getGroup below.
 */
fun android.os.Bundle.putGroup(g: Group) {
    putString("g_name", g.name)
    putString("g_code", g.code)
    putInt("g_count", g.count)
    putString("g_kind", g.kind.name)
    putString("g_country", g.country)
    putString("g_province", g.province)
    putString("g_city", g.city)
}

fun android.os.Bundle.getGroup(): Group? {
    // A missing name means no group was stored. Other fields fall back to "", 0 and COUNTRY, and
    // an unknown kind name makes valueOf throw.
    val name = getString("g_name") ?: return null
    return Group(
        name,
        getString("g_code") ?: "",
        getInt("g_count"),
        Group.Kind.valueOf(getString("g_kind") ?: "COUNTRY"),
        getString("g_country") ?: "",
        getString("g_province") ?: "",
        getString("g_city") ?: "",
    )
}
