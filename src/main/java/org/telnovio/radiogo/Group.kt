package org.telnovio.radiogo

/**
 * One row in the listing: a country, a genre, a province, a city, a nearby city, or one of the
 * "all" entries ([Kind.ALL_COUNTRY] / [Kind.ALL_PROVINCE]).
 */
data class Group(
    val name: String,
    val code: String,
    val count: Int,
    val kind: Kind = Kind.COUNTRY,
    val country: String = "",
    val province: String = "",
    val city: String = "",
    /** Distance in km, used for [Kind.NEAR_CITY] rows; NaN when unknown. */
    val km: Double = Double.NaN,
) {
    enum class Kind { COUNTRY, GENRE, ALL_COUNTRY, PROVINCE, CITY, OTHER, ALL_PROVINCE, NEAR_CITY }

    /** "N stations" / "1 station". */
    val stations get() = "$count " + if (count == 1) "station" else "stations"

    /** The row's text as one comma-separated phrase. */
    val label
        get() = if (kind == Kind.NEAR_CITY)
            // City first, then the province unless it is the city itself, then stations and distance.
            listOf(city, if (province == city) "" else province, stations, distance(km))
                .filter { it.isNotEmpty() }.joinToString(", ")
        else "$name, $stations"

    /**
     * The sub-line under the row's name. A nearby city shows its province (unless it is the city
     * itself), its station count and its distance; every other row shows the station count.
     */
    val detail: String
        get() = if (kind == Kind.NEAR_CITY)
            /**
             * Empty parts are dropped, so an unknown distance leaves no trailing separator. For
             * example, city and province "Cebu", 3 stations, 0.4 km gives "3 stations · less than
             * 1 km".
             */
            listOf(if (province != city) province else "", stations, distance(km))
                .filter { it.isNotEmpty() }.joinToString(" · ")
        else stations

    companion object {
        /** "12 km", "less than 1 km" under a kilometre, or "" when the distance is unknown. */
        fun distance(km: Double): String =
            if (km.isNaN()) "" else if (km < 1) "less than 1 km" else "${Math.round(km)} km"
    }
}
