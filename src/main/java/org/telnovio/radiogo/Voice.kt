package org.telnovio.radiogo

/**
 * What someone says, made into something we can act on: [parse] turns spoken text into a [Cmd],
 * and [find] picks the station that best fits what was asked for.
 */
object Voice {

    /** Sample commands to show or read out to the user. */
    const val EXAMPLES = "Say for example: play Love Radio, play Christian music, play news from the Philippines, play radio in Davao, stop, volume up, what is playing."

    private val NUMBERS = mapOf(
        "one" to 1, "two" to 2, "three" to 3, "four" to 4, "five" to 5, "six" to 6,
        "seven" to 7, "eight" to 8, "nine" to 9, "ten" to 10, "eleven" to 11, "twelve" to 12,
        "fifteen" to 15, "twenty" to 20, "thirty" to 30, "forty" to 40, "forty five" to 45,
        "fifty" to 50, "sixty" to 60, "ninety" to 90,
        "first" to 1, "second" to 2, "third" to 3, "fourth" to 4, "fifth" to 5,
        "isa" to 1, "dalawa" to 2, "tatlo" to 3, "apat" to 4, "lima" to 5,
        "anim" to 6, "pito" to 7, "walo" to 8, "siyam" to 9, "sampu" to 10,
    )
    private val LEAD = listOf("hey google", "ok google", "okay google", "hey radio go", "radio go",
        "please", "can you", "could you", "would you", "i want to", "i want", "i would like to",
        "id like to", "lets", "let us", "paki", "pwede", "puwede", "mo")
    private val TRAIL = listOf("please", "on radio go", "in radio go", "for me", "now", "po", "nga", "naman", "mo")
    /** Words that start a request for a station. */
    private val PLAY = listOf("play", "put on", "tune in to", "tune into", "tune in",
        "listen to", "switch to", "change to", "go to", "open", "patugtugin", "patugtog",
        "ipatugtog", "tugtugin", "iplay", "i play", "buksan", "pakinggan", "ilipat sa")

    private val COUNTRY_WORDS = mapOf(
        "us" to "US", "usa" to "US", "u s" to "US", "u s a" to "US", "america" to "US",
        "the us" to "US", "the usa" to "US", "the states" to "US", "united states" to "US",
        "the united states" to "US", "amerika" to "US", "estados unidos" to "US",
        "philippines" to "PH", "the philippines" to "PH", "pilipinas" to "PH", "pinas" to "PH",
        "ph" to "PH", "uk" to "GB", "the uk" to "GB", "england" to "GB", "britain" to "GB",
        "great britain" to "GB", "united kingdom" to "GB", "korea" to "KR", "south korea" to "KR",
        "japan" to "JP", "hapon" to "JP", "canada" to "CA", "australia" to "AU",
    )
    private val GENRE_WORDS = mapOf(
        "christian music" to "christian", "gospel music" to "gospel", "worship" to "christian",
        "worship music" to "christian", "praise and worship" to "christian", "news" to "news",
        "the news" to "news", "balita" to "news", "talk" to "talk", "opm" to "opm",
        "filipino music" to "opm", "pinoy music" to "opm", "love songs" to "love songs",
        "oldies" to "oldies", "country music" to "country", "country" to "country",
        "hip hop" to "hip hop", "rnb" to "rnb", "r and b" to "rnb", "kpop" to "k pop",
        "k pop" to "k pop", "jazz" to "jazz", "classical" to "classical",
        "classical music" to "classical", "rock" to "rock", "pop" to "pop", "dance" to "dance",
        "chill" to "chill", "relaxing music" to "chill", "sports" to "sports",
    )

    /** A station in [list] whose name matches [words]: exactly, at the start, anywhere, or contained in what was said. */
    private fun nameMatch(list: List<Station>, words: String): Found? {
        val k = key(words)
        // with fewer than two characters, startsWith and contains would match almost any name, so
        // no match is made.
        if (k.length < 2) return null
        val exact = list.firstOrNull { key(it.name) == k }
        if (exact != null) return Found(exact, true)
        val begins = list.firstOrNull { key(it.name).startsWith(k) }
        if (begins != null) return Found(begins, true)
        val within = list.firstOrNull { key(it.name).contains(k) }
        if (within != null) return Found(within, true)
        // they may have said more than the name
        return list.filter { key(it.name).length >= 4 && k.startsWith(key(it.name)) }
            .maxByOrNull { it.name.length }?.let { Found(it, true) }
    }

    /**
     * Finds the station that best fits what was asked for. [Found.sure] is false when the
     * station is only a guess.
     */
    fun find(what: String, st: Stations): Found? {
        val w = what.trim()
        // favorites, then history, are checked before any place, genre or search lookup.
        nameMatch(st.favorites, w)?.let { return it }
        nameMatch(st.history, w)?.let { return it }
        // "news from the philippines", "radio in davao"
        val m = Regex("^(.*?)\\s*(?:from|in|of|sa|galing sa|galing)\\s+(.+)$").find(w)
        if (m != null) {
            val place = m.groupValues[2]
            val c = country(place, st.countries())
            if (c != null) {
                val kind = m.groupValues[1].trim()
                if (kind in ANY_WORDS) return st.byCountry(c.code).firstOrNull()?.let { Found(it, true) }
                val g = genre(kind, st.genres())
                if (g != null) {
                    // that genre from that country
                    st.byCountry(c.code).filter { s -> s.genres.lowercase().split(',', ';', '/').map { key(it) }.contains(key(g.code)) }
                        .let { home(it, g.code) }?.let { return Found(it, true) }
                    // otherwise that genre from anywhere, as a guess
                    home(st.byGenre(g.code), g.code)?.let { return Found(it, false) }
                    // a known genre with no station anywhere gives null here, without going on to
                    // search.
                    return null
                }
            } else {
                // a town, not a country — "radio from Baguio"
                val inTown = st.byPlace(place.trim().removePrefix("the ").trim())
                if (inTown.isNotEmpty()) {
                    val kind = m.groupValues[1].trim()
                    if (kind in ANY_WORDS) return Found(inTown[0], true)
                    genre(kind, st.genres())?.let { g ->
                        inTown.filter { s -> s.genres.lowercase().split(',', ';', '/').map { key(it) }.contains(key(g.code)) }
                            .let { home(it, g.code) }?.let { return Found(it, true) }
                    }
                    // in a town, what was said before the separator is also tried as a station
                    // name.
                    nameMatch(inTown, kind)?.let { return it }
                }
            }
        }
        // a country on its own: "philippines radio"
        country(w.removeSuffix(" radio").removeSuffix(" stations").removeSuffix(" station"), st.countries())?.let { c ->
            st.byCountry(c.code).firstOrNull()?.let { return Found(it, true) }
        }
        val bare = w.removeSuffix(" please").trim()
        // apart from these forms, words reach the genre lookup only after search has found
        // nothing.
        if (bare in GENRE_WORDS || bare.endsWith(" music") || bare.endsWith(" stations") || bare.endsWith(" station")) {
            genre(bare, st.genres())?.let { g -> home(st.byGenre(g.code), g.code)?.let { return Found(it, true) } }
        }
        // search results whose name starts with, then contains, what was said
        val hits = st.search(w)
        hits.filter { key(it.name).startsWith(key(w)) }
            .let { home(it) }?.let { return Found(it, true) }
        hits.filter { key(it.name).contains(key(w)) }
            .let { home(it) }?.let { return Found(it, true) }
        // nothing found: try again without a trailing "radio"
        if (hits.isEmpty() && w.endsWith(" radio")) return find(w.removeSuffix(" radio"), st)
        // then any search hit as a guess, then the genre
        return (hits.firstOrNull()?.let { Found(it, false) })
            ?: genre(bare, st.genres())?.let { g -> home(st.byGenre(g.code), g.code)?.let { Found(it, true) } }
    }

    private val HOME = listOf("Philippines", "United States")

    /**
     * The best station in [list]: one whose first genre is [tag] before others, no Christmas
     * station unless Christmas was asked for, then stations from [HOME], then list order.
     */
    private fun home(list: List<Station>, tag: String? = null): Station? {
        fun rank(v: IndexedValue<Station>): Long {
            val (_, s) = v
            // with no tag, worn stays 0 and only the home country and list order count.
            var worn = if (tag != null && s.genres.split(',').first().let { key(it) != key(tag) }) 1 else 0
            // this replaces the 1 rather than adding to it, so a Christmas station always ranks
            // below every other station, whatever its first genre.
            if (tag != null && "christmas" !in tag && (s.genres + " " + s.name).lowercase().contains("christmas")) worn = 2
            val i = HOME.indexOf(s.country)
            // countries outside HOME share the last place, behind both home countries.
            val place = if (i < 0) HOME.size else i
            // index is under 2000 (see the take below), so it never reaches the 100_000 step and
            // only breaks ties. Example: a US Christmas station at index 5 gives
            // (2*10+1)*100_000+5 = 2_100_005, and a Philippine station whose first genre differs,
            // at index 0, gives 1_000_000, so the latter wins.
            return (worn * 10 + place) * 100_000L + v.index
        }
        // only the first part of a big list is ranked
        val head = list.take(2000).withIndex()
        return head.minByOrNull(::rank)?.value
    }

    private fun country(words: String, all: List<Group>): Group? {
        val w = words.trim().removePrefix("the ").trim()
        // the words are tried as said, then without a leading "the ".
        COUNTRY_WORDS[words.trim()]?.let { c -> return all.find { it.code.equals(c, true) } }
        COUNTRY_WORDS[w]?.let { c -> return all.find { it.code.equals(c, true) } }
        val k = key(w); if (k.isEmpty()) return null
        return all.find { key(it.name) == k }
            ?: all.find { key(it.name).startsWith(k) && k.length >= 4 }
    }
    private fun genre(words: String, all: List<Group>): Group? {
        val w = words.trim()
        val code = GENRE_WORDS[w]
            ?: GENRE_WORDS[w.removeSuffix(" music").trim()]
            ?: w.removeSuffix(" music").removeSuffix(" stations").removeSuffix(" station").removeSuffix(" radio").trim()
        val k = key(code)
        return if (k.isEmpty()) null else all.find { key(it.code) == k || key(it.name) == k }
    }
    /** Words that just mean "any of them" — so any station from that place was fine. */
    private val ANY_WORDS = setOf("", "radio", "a radio", "a station", "station", "stations",
        "music", "some music", "a radio station", "radio station", "radio stations",
        "something", "radyo", "musika")

    data class Found(val station: Station, val sure: Boolean)

    /** Where [find] looks for stations. */
    interface Stations {
        val favorites: List<Station>
        val history: List<Station>
        fun countries(): List<Group>
        fun genres(): List<Group>
        fun byCountry(code: String): List<Station>
        fun byGenre(tag: String): List<Station>
        fun search(words: String): List<Station>
        fun byPlace(words: String): List<Station> = emptyList()
    }

    /**
     * keeps only a-z and 0-9, so "Love Radio" and "love-radio" both become "loveradio". Letters
     * outside a-z are dropped.
     */
    private fun key(s: String) = s.lowercase().replace(Regex("[^a-z0-9]"), "")

    /** Everything a voice command can be. [heard] keeps a miss so the app can say what was caught. */
    sealed class Cmd {
        object Stop : Cmd()
        object Resume : Cmd()
        object Next : Cmd()
        object Previous : Cmd()
        object VolumeUp : Cmd()
        object VolumeDown : Cmd()
        object WhatsPlaying : Cmd()
        object Weather : Cmd()
        object Last : Cmd()
        object RecordStart : Cmd()
        object RecordStop : Cmd()
        data class Favorite(val number: Int) : Cmd()
        data class Sleep(val minutes: Int) : Cmd()
        data class Play(val what: String) : Cmd()
        data class Unknown(val heard: String) : Cmd()
    }

    /** Minutes from a spoken duration such as "an hour", "two hours" or "30 minutes". */
    private fun minutes(raw: String): Int? {
        // the longer unit words are removed first. Removing "min" first would turn "minutes" into
        // "utes".
        val t = raw.trim().replace("minutes", "").replace("minute", "")
            .replace("mins", "").replace("minuto", "").replace("min", "").trim()
        return when (t) {
            "isang oras", "an hour", "hour", "1 hour", "one hour" -> 60
            "half hour", "kalahating oras", "half an hour" -> 30
            else -> Regex("""^(.+?) (hours|hour|oras)$""").find(t)?.groupValues?.get(1)
                ?.let { number(it) }?.let { h -> h * 60 }
                ?: number(t)
        }
    }

    private fun parseAny(w: String, vararg variants: String) = variants.any { it == w }

    fun parse(text: String): Cmd {
        val w = clean(text)
        if (w.isEmpty()) return Cmd.Unknown(text)

        // these lists must match the whole cleaned text, so "stop recording" never reaches the
        // plain stop.
        if (parseAny(w, "stop recording", "end recording", "finish recording", "itigil ang recording", "tigil recording")) return Cmd.RecordStop
        if (parseAny(w, "record",
                "start recording", "record this", "recording", "i record", "irecord", "simulan ang recording")) return Cmd.RecordStart
        if (parseAny(w, "stop", "pause", "stop the radio", "stop playing",
                "turn off", "turn off the radio", "be quiet", "silence", "itigil", "tigil", "tumigil", "patayin", "patayin ang radyo", "hinto", "ihinto", "stop radio")) return Cmd.Stop
        // a bare "play" resumes. The PLAY loop below needs a word after it.
        if (parseAny(w, "play", "resume", "continue", "start", "turn on",
                "turn on the radio", "start the radio", "ituloy", "tuloy", "buksan ang radyo", "patugtugin", "tugtog")) return Cmd.Resume
        if (parseAny(w, "next", "next station", "next favorite", "skip", "susunod", "sunod", "next na")) return Cmd.Next
        if (parseAny(w, "previous", "previous station", "previous favorite",
                "back", "go back", "bumalik", "balik", "nakaraan")) return Cmd.Previous

        if (parseAny(w, "volume up", "louder", "turn it up", "turn up the volume",
                "increase volume", "increase the volume", "lakasan", "lakasan ang volume", "lakasan ang tunog", "mas malakas")) return Cmd.VolumeUp
        if (parseAny(w, "volume down", "softer", "quieter", "lower", "turn it down",
                "turn down the volume", "decrease volume", "decrease the volume",
                "lower the volume", "hinaan", "hinaan ang volume", "hinaan ang tunog", "mas mahina")) return Cmd.VolumeDown

        if (parseAny(w, "what is playing", "what is this", "what station is this",
                "what station is playing", "which station is this", "what am i listening to",
                "now playing", "ano ang tumutugtog", "anong tumutugtog", "ano to",
                "anong station ito", "anong istasyon ito")) return Cmd.WhatsPlaying
        if (w == "weather" || w.startsWith("what is the weather") ||
            w.startsWith("how is the weather") || w == "the weather" ||
            w.startsWith("weather ") || w.contains("panahon") || w.startsWith("will it rain")) return Cmd.Weather

        // "sleep for 30 minutes", "stop in two hours", "set the sleep timer for half an hour"
        if (parseAny(w, "cancel sleep", "cancel the sleep timer", "sleep off",
                "sleep timer off", "turn off the sleep timer", "no sleep timer")) return Cmd.Sleep(0)
        // "stop" and "turn off" also start a sleep timer when followed by a duration. Values
        // outside 1..600 fall through to the later rules.
        Regex("""^(?:sleep|sleep timer|set sleep timer|set the sleep timer|set a sleep timer|stop|turn off|patayin|itigil)(?: in| for| after| sa| pagkalipas ng| to)? (.+)$""")
            .find(w)?.groupValues?.get(1)?.let { minutes(it) }?.also { if (it in 1..600) return Cmd.Sleep(it) }

        // "play my favorite number three"
        Regex("""^(?:play )?(?:my )?(?:favorite|favourite|paborito)(?: number| no| station| ko)? (.+)$""").find(w)?.groupValues?.get(1)?.let { rest ->
            number(rest.removePrefix("number ").trim())?.let { return Cmd.Favorite(it) }
        }
        // "play the third favorite"
        Regex("""^(?:play )?(?:my |the )?(\w+) (?:favorite|favourite)$""").find(w)?.groupValues?.get(1)?.let { num ->
            number(num)?.let { return Cmd.Favorite(it) }
        }
        if (parseAny(w, "play the last station", "the last station", "last station", "play last station",
                "play the last one", "play my last station", "yung huli", "huling istasyon", "patugtugin yung huli")) return Cmd.Last

        // longest first, so "tune in to" wins over "tune in"
        for (p in PLAY.sortedByDescending { it.length }) {
            // the trailing space stops "open" from matching "opening".
            if (w.startsWith("$p ")) {
                // the prefix is removed after the match, and the filler words after it are then
                // stripped in this order.
                val what = w.removePrefix(p).trim().removePrefix("mo ").removePrefix("ang ").removePrefix("yung ").removePrefix("the station ").trim()
                if (what.isNotEmpty()) return Cmd.Play(what)
            }
        }
        return Cmd.Unknown(text)
    }

    /** A number said as digits or as a word. */
    private fun number(word: String): Int? {
        val k = word.trim()
        // digits are tried before the word table. "forty five" matches only as a single
        // space-separated key.
        k.toIntOrNull()?.let { return it }
        return NUMBERS[k]
    }

    /** What the speech engine wrote down, with the filler taken off both ends. */
    fun clean(text: String): String {
        var w = text.lowercase()
            .replace("what's", "what is").replace("whats", "what is")
            .replace("i'd", "id").replace("let's", "lets").replace("'", "").replace("-", " ")
            .replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim()
        var changed = true
        // repeat until a pass strips nothing, so stacked filler such as "please can you play x for
        // me now" comes off fully. Each strip shortens w, so the loop ends.
        while (changed) {
            changed = false
            for (p in LEAD) {
                if (w == p || w.startsWith("$p ")) { w = w.removePrefix(p).trim(); changed = true }
            }
            for (t in TRAIL) {
                // the leading space means only a whole trailing word goes. A bare "please" is only
                // caught by LEAD, through w == p, which leaves an empty string.
                if (w.endsWith(" $t")) { w = w.removeSuffix(t).trim(); changed = true }
            }
        }
        return w
    }
}
