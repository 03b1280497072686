package org.telnovio.radiogo

/** One radio station: its name, stream link, and what the catalogue knows of it. */
data class Station(
    val name: String,
    val url: String,
    val country: String = "",
    val genres: String = "",
) {
    /** Name and country, as screen readers and dialogs read it out. */
    val label: String get() = if (country.isEmpty()) name else "$name, $country"

    /** The same stream, compared as the sync compares addresses. */
    fun sameAs(other: Station?): Boolean = other != null && SyncMerge.key(url) == SyncMerge.key(other.url)

    /** One line, '|' separated; names never hold '|' or line breaks (see Online.fromLink). */
    fun toLine(): String = listOf(name, url, country, genres).joinToString("|")

    companion object {
        /** The built-in default station. */
        val SHINE_RADIO = Station("Shine Radio", "https://stream.shineradio.example/live.mp3", "Philippines", "christian")

        /** Null for a line without a name and a stream link. */
        fun fromLine(line: String): Station? {
            val p = line.split('|')
            if (p.size < 2 || p[0].isBlank() || p[1].isBlank()) return null
            return Station(p[0], p[1], p.getOrElse(2) { "" }, p.getOrElse(3) { "" })
        }
    }
}
