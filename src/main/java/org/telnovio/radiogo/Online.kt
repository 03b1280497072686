package org.telnovio.radiogo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything that talks to the Radio Go server: JSON requests, share links
 * and the favorites sync.
 *
 * Failures never throw: a status-zero Answer means the network itself did
 * not reply and the caller keeps what it has.
 */
object Online {

    const val DONATE_PAGE = "https://stations.example/donate"

    /** Base URL of the API; request paths are appended to it. */
    var base = "https://stations.example/api/radio-go"

    val appName: String
        get() = "Android 1.2.0"

    /** The JSON object the server answered plus the HTTP status (0 if the network itself did not answer). */
    class Answer(val status: Int, val json: JSONObject) {
        val ok get() = status in 200..299
        /** The server's short error code or "". */
        val error get() = json.optString("error", "")
        /** A sentence to show to the user: the server's own message or a calm generic fallback. */
        val message: String get() {
            val m = json.optString("message", "")
            if (m.isNotEmpty()) return m
            // Status 0 is set only when the request threw before any reply.
            return if (status == 0) "Could not reach stations.example. Check the internet and try again."
            else "stations.example did not answer properly ($status). Please try again later."
        }

        /** A JSON array of strings as a kotlin list. */
        fun lines(key: String): List<String> {
            val a = json.optJSONArray(key) ?: return emptyList()
            return (0 until a.length()).map { a.optString(it) }
        }
    }

    fun get(path: String) = call("GET", path, null)
    fun post(path: String, body: JSONObject) = call("POST", path, body)

    private fun call(method: String, path: String, body: JSONObject?): Answer {
        return try {
            val conn = URL(base + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 20_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "RadioGo-Android/1.2.0")
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // The body length is known in advance, so it streams without chunking.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            val text = try {
                // Error statuses are read from the error stream, which may be null; either way a
                // missing body becomes "".
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            } catch (e: IOException) { "" }
            conn.disconnect()
            // An unparsable body keeps the status and gives an empty object.
            val json = try {
                // Only a JSON object is parsed; an array, HTML or plain text keeps the status with
                // an empty object.
                if (text.trimStart().startsWith("{")) JSONObject(text) else JSONObject()
            } catch (e: Exception) { JSONObject() }
            Answer(code, json)
        } catch (e: Exception) {
            // Unreachable, no DNS, offline. One state: offline.
            Answer(0, JSONObject())
        }
    }

    // ---- share links ----

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** A listen link: .../radio-go/listen?n=NAME&u=URL, plus &c=COUNTRY when known. */
    fun shareLink(s: Station): String {
        val sb = StringBuilder("https://stations.example/radio-go/listen?n=")
            .append(enc(s.name)).append("&u=").append(enc(s.url))
        // Example: name "Jazz FM" gives n=Jazz%20FM, because enc turns '+' back into %20.
        if (s.country.isNotEmpty()) sb.append("&c=").append(enc(s.country))
        return sb.toString()
    }

    fun shareText(s: Station) = "Listen to ${s.name} on Radio Go: ${shareLink(s)}"

    /**
     * A listen link back to a station, or null: only http or https streams
     * without spaces are taken; name and country are length capped and '|'
     * becomes '/'.
     */
    fun fromLink(rawIn: String?): Station? {
        val raw = rawIn?.trim() ?: return null
        val q = raw.indexOf('?')
        if (q < 0) return null
        val scheme = raw.substring(0, q).lowercase()
        // Everything before '?' is compared in lowercase, so either the radiogo: scheme or the web
        // listen path is accepted.
        if (!scheme.startsWith("radiogo:") && !scheme.contains("stations.example/radio-go/listen")) return null
        val p = HashMap<String, String>()
        for (pair in raw.substring(q + 1).split('&')) {
            val e = pair.indexOf('=')
            // Pairs with no '=' or an empty key are skipped; a repeated key keeps its last value.
            if (e <= 0) continue
            try {
                p[pair.substring(0, e).lowercase()] =
                    URLDecoder.decode(pair.substring(e + 1), "UTF-8")
            } catch (x: Exception) { /* malformed escape, ignore the field */ }
        }
        val u = p["u"]?.trim() ?: return null
        if (!u.startsWith("http://", true) && !u.startsWith("https://", true)) return null
        // Checked after decoding, so an encoded space ("%20") is rejected too.
        if (u.contains(' ')) return null
        fun clip(s: String?, max: Int): String =
            (s ?: "").replace("|", "/").replace("\r", " ").replace("\n", " ").trim().take(max)
        // An empty or missing name falls back to the stream URL.
        val name = clip(p["n"], 120).ifEmpty { u }
        val country = clip(p["c"], 60)
        return Station(name, u, country)
    }

    // ---- sync ----

    /** Outcome of one sync pass: the merged set for this device, or what went wrong. */
    class SyncResult(val favorites: List<Station>? = null, val problem: String? = null, val wrongPin: Boolean = false)

    private fun who(name: String, pin: String) = JSONObject().put("name", name).put("pin", pin)

    /**
     * One sync exchange that lands on the merged set. `create` makes a new
     * sync holding the local favorites. Otherwise the current set is fetched,
     * merged with local and base and pushed back, retrying up to three times
     * on version conflicts (409).
     */
    fun sync(name: String, pin: String, local: List<Station>,
             base: Set<String>?, create: Boolean): SyncResult {
        if (create) {
            val body = who(name, pin).put("favorites", JSONArray(SyncMerge.toLines(local)))
            val a = post("/sync/create", body)
            return if (a.ok) SyncResult(SyncMerge.fromLines(a.lines("favorites")))
                   else SyncResult(problem = a.message)
        }
        var a = post("/sync/get", who(name, pin))
        /**
         * Each pass merges against the favorites and version in the latest answer, so a 409 from a
         * put is expected to carry the server's current set; a 409 from the first get is used the
         * same way.
         */
        repeat(3) {
            // On the first get, 401 and 404 both count as a wrong pin; after a put only 401 does.
            if (!a.ok && a.status != 409) {
                return SyncResult(problem = a.message,
                    wrongPin = a.status == 401 || a.status == 404)
            }
            val remote = SyncMerge.fromLines(a.lines("favorites"))
            val merged = SyncMerge.merge(local, base, remote)
            // Nothing is pushed when the merge adds nothing to the remote set.
            if (SyncMerge.same(merged, remote)) return SyncResult(remote)
            val put = who(name, pin)
                .put("version", a.json.optInt("version"))
                .put("favorites", JSONArray(SyncMerge.toLines(merged)))
            a = post("/sync/put", put)
            if (a.ok) return SyncResult(SyncMerge.fromLines(a.lines("favorites")))
            if (a.status != 409) {
                return SyncResult(problem = a.message, wrongPin = a.status == 401)
            }
        }
        /**
         * Reached only when all three puts met a conflict.
         */
        return SyncResult(problem = "The favorites keep changing on another device. Please try again.")
    }

    /** Asks the server to replace the pin of a sync name with `newPin`. */
    fun changePin(name: String, pin: String, newPin: String): Answer {
        val body = who(name, pin).put("new_pin", newPin)
        return post("/sync/pin", body)
    }

    /** A pin is exactly six digits. */
    fun isPin(p: String) = p.length == 6 && p.all { it in '0'..'9' }

    /** Null when the sync name is acceptable, otherwise the reason it is not. */
    fun checkSyncName(n: String): String? {
        if (n.length !in 3..30) return "The sync name needs 3 to 30 letters or numbers."
        // The code < 128 check limits letters and digits to ASCII.
        if (!n.all { (it.isLetterOrDigit() && it.code < 128) || it == '-' || it == '_' || it == '.' })
            return "A sync name uses letters, numbers, dots, dashes or underscores, without spaces."
        // The length check above guarantees n[0] exists; a name cannot start with '.', '-' or '_'.
        if (!n[0].isLetterOrDigit()) return "A sync name starts with a letter or a number."
        return null
    }
}
