package org.telnovio.radiogo

/**
 * Merge rules for favorites sync.
 */
object SyncMerge {
    /** Address comparison: case is ignored, so the same station does not count twice. */
    fun key(url: String): String = url.trim().lowercase()

    /**
     * Merge the local and the server favorites. base holds the keys of the
     * last confirmed sync; null means there was none yet; then the two
     * lists are simply joined, and nothing can be deleted.
     */
    fun merge(local: List<Station>, base: Set<String>?, server: List<Station>): List<Station> {
        // The set is shared by both filters, so only the first station with a given key is kept.
        val seen = LinkedHashSet<String>()
        if (base == null)
            // Server entries come first, so on a duplicate address the server's station is kept.
            return (server + local).filter { seen.add(key(it.url)) }
        val mine = local.map { key(it.url) }.toSet()
        val theirs = server.map { key(it.url) }.toSet()
        // The server has not changed since the last sync: take the local list alone.
        if (theirs == base)
            return local.filter { seen.add(key(it.url)) }
        // Otherwise drop from the server list what was deleted here since
        // the last sync (base minus the local set), then add what is new
        // here (local, not in base).
        val deleted = base - mine
        // For example, base {a,b}, local [a,c] and server [b,a,d] give deleted {b} and the result
        // [a,d,c].
        val fromServer = server
            .filter { key(it.url) !in deleted && seen.add(key(it.url)) }
            .toMutableList()
        fromServer += local
            .filter { key(it.url) !in base && seen.add(key(it.url)) }
        return fromServer
    }

    /** Have two lists the same stations in the same order? */
    fun same(a: List<Station>, b: List<Station>): Boolean =
        a.map { it.toLine() } == b.map { it.toLine() }

    fun fromLines(lines: List<String>): List<Station> =
        lines.mapNotNull { Station.fromLine(it) }

    fun toLines(list: List<Station>): List<String> =
        list.map { it.toLine() }
}
