// Stands in for the Radio Go server at stations.example. Under /api/radio-go (Online.base),
// JSON in and out: the favorites sync (/sync/create, /sync/get, /sync/put with versions and
// 409 plus the current set on a stale one, /sync/pin) by sync name (any case) and PIN; /report
// and /request, kept in Stubs.reports and Stubs.requests; /announcement, the news. Under
// /radio-go/android/ (Updater.checkUrl): update.json, the newest build, and its APK.
package org.telnovio.radiogo.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONObject

private fun say(message: String) = JSONObject().put("message", message)

private fun state(s: Stubs.SyncName) =
    JSONObject().put("version", s.version).put("favorites", JSONArray(s.favorites))

/** The body's favorites as station lines, or null without them. */
private fun favorites(body: JSONObject): List<String>? =
    body.optJSONArray("favorites")?.let { a -> (0 until a.length()).map { a.optString(it) } }

private fun isPin(p: String) = p.length == 6 && p.all { it in '0'..'9' }

internal fun Stubs.api(ex: HttpExchange) {
    val path = ex.requestURI.path.removePrefix("/api/radio-go")
    if (path == "/announcement" && ex.requestMethod == "GET") {
        val (id, text) = announcement ?: ("" to "")
        return ex.json(200, JSONObject().put("id", id).put("text", text))
    }
    if (path !in listOf("/report", "/request", "/sync/create", "/sync/get", "/sync/put", "/sync/pin")) {
        return ex.json(404, say("Not found."))
    }
    if (ex.requestMethod != "POST") return ex.json(405, say("Use POST."))
    val body = ex.body() ?: return ex.json(400, say("The request is not JSON."))
    when (path) {
        "/report" -> keep(ex, reports, body, "url", "Which station? The link is missing.")
        "/request" -> keep(ex, requests, body, "name", "Please give the name of the station.")
        "/sync/create" -> create(ex, body)
        else -> {
            val name = body.optString("name").trim().lowercase()
            val sync = syncs[name] ?: return ex.json(404, say("There is no sync named $name."))
            synchronized(sync) {
                if (body.optString("pin") != sync.pin) {
                    return ex.json(401, say("The PIN is wrong for $name."))
                }
                when (path) {
                    "/sync/get" -> ex.json(200, state(sync))
                    "/sync/put" -> {
                        val favs = favorites(body) ?: return ex.json(400, say("The favorites are missing."))
                        // Someone else saved first: send back what is there now
                        if (body.optInt("version", -1) != sync.version) {
                            return ex.json(409, state(sync).put("message", "The favorites changed on another device."))
                        }
                        sync.favorites = favs
                        sync.version++
                        ex.json(200, state(sync))
                    }
                    else -> {
                        val pin = body.optString("new_pin")
                        if (!isPin(pin)) return ex.json(400, say("The new PIN must be 6 numbers."))
                        sync.pin = pin
                        ex.json(200, JSONObject())
                    }
                }
            }
        }
    }
}

private fun keep(ex: HttpExchange, list: MutableList<JSONObject>, body: JSONObject, needs: String, missing: String) {
    if (body.optString(needs).isBlank()) return ex.json(400, say(missing))
    list += body
    ex.json(200, JSONObject().put("ok", true))
}

private fun Stubs.create(ex: HttpExchange, body: JSONObject) {
    val name = body.optString("name").trim().lowercase()
    val pin = body.optString("pin")
    val favs = favorites(body) ?: emptyList()
    if (name.length !in 3..30) return ex.json(400, say("The sync name needs 3 to 30 letters or numbers."))
    if (!isPin(pin)) return ex.json(400, say("The PIN must be 6 numbers."))
    val sync = Stubs.SyncName(pin, 1, favs)
    if (syncs.putIfAbsent(name, sync) != null) {
        return ex.json(409, say("That sync name is taken. Choose another one.").put("error", "taken"))
    }
    ex.json(200, state(sync))
}

internal fun Stubs.updates(ex: HttpExchange) {
    val apk = "radio-go-$newestVersion.apk"
    when (ex.requestURI.path.removePrefix("/radio-go/android/")) {
        "update.json" -> ex.json(200, JSONObject().put("version", newestVersion)
            .put("code", newestCode).put("apk", "$base/radio-go/android/$apk"))
        apk -> ex.reply(200, "application/vnd.android.package-archive", apk())
        else -> ex.reply(404, "text/plain", "Not found".toByteArray())
    }
}

/** The new build's stand-in: a zip holding a manifest that names its version. */
private fun Stubs.apk(): ByteArray {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
        // The manifest goes in as plain XML text, not in the compiled binary form a built Android
        // APK carries, and the zip has no signature, so Android's package installer would not
        // accept this file as an APK.
        zip.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" " +
            "package=\"org.telnovio.radiogo\" android:versionCode=\"$newestCode\" " +
            "android:versionName=\"$newestVersion\"/>\n").toByteArray())
        zip.closeEntry()
    }
    return bytes.toByteArray()
}
