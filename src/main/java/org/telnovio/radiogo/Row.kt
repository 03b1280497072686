package org.telnovio.radiogo

/**
 * Строки плоского списка: группы, станции и пункты.
 */
sealed class Row {
    /**
     * Data classes, so rows with equal fields compare equal.
     */
    data class GroupRow(val group: Group) : Row()
    data class StationRow(val station: Station, val inFavorites: Boolean = false) : Row()
    data class ItemRow(
        val id: String,
        val title: String,
        val subtitle: String = "",
        val icon: Int = 0,
        val toggle: Boolean? = null, // null — без переключателя, true/false — вкл/выкл
        val opens: Boolean = false,
    ) : Row()
}
