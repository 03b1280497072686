/*
 * Builds the actions a station row offers and shares a station by text. stationActions checks the
 * station's favorite state in Store once, when the list is built, and returns RowActions whose run
 * changes Store, tells PlayerHub when favorites changed, and reports the result through say.
 */
package org.telnovio.radiogo

/** The station actions for this row, for long-press and Actions — one place
 *  so the two never disagree about what a station can do. */
fun stationActions(context: android.content.Context, row: Row.StationRow, say: (String) -> Unit): List<RowAction> {
    val store = Store.get(context)
    val s = row.station
    val out = mutableListOf<RowAction>()
    // Exactly one of add or remove is offered, chosen by the favorite state at build time.
    if (store.isFavorite(s)) out += RowAction(context.getString(R.string.remove_from_favorites)) {
        store.removeFavorite(s); PlayerHub.favoritesChanged(context); say("${s.name} removed from favorites.")
    } else out += RowAction(context.getString(R.string.add_to_favorites)) {
        store.addFavorite(s); PlayerHub.favoritesChanged(context); say("${s.name} added to favorites.")
    }
    // Reordering is offered only on rows that come from the favorites list.
    if (row.inFavorites) {
        out += RowAction(context.getString(R.string.move_up)) {
            // PlayerHub is told only when a move happened; a refused move just speaks its message.
            val moved = store.moveFavorite(s, -1)
            if (moved) PlayerHub.favoritesChanged(context)
            say(if (moved) "Moved up." else "Already at the top.")
        }
        out += RowAction(context.getString(R.string.move_down)) {
            val moved = store.moveFavorite(s, 1)
            if (moved) PlayerHub.favoritesChanged(context)
            say(if (moved) "Moved down." else "Already at the bottom.")
        }
    }
    out += RowAction(context.getString(R.string.share_link)) { shareStation(context, s) }
    // Reporting needs the main activity, so it is offered only there
    if (context is MainActivityBase) out += RowAction(context.getString(R.string.report_station)) {
        OnlineDialogs.report(context, s)
    }
    return out
}

fun shareStation(context: android.content.Context, s: Station) {
    val send = android.content.Intent(android.content.Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(android.content.Intent.EXTRA_SUBJECT, s.name)
        .putExtra(android.content.Intent.EXTRA_TEXT, Online.shareText(s))
    // The chooser title reuses the share_link label.
    context.startActivity(
        android.content.Intent.createChooser(send, context.getString(R.string.share_link))
    )
}
