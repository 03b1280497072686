// Stands in for every server Radio Go calls, in one small HTTP server on 127.0.0.1 at a free
// port: the station catalogue (CatalogStub.kt), the stations' streams (StreamStub.kt), the Radio
// Go server with its updates (RadioGoStub.kt) and Open-Meteo (OpenMeteoStub.kt). The tests and
// the start run `val stubs = Stubs.start()`, point the app's address settings at its addresses
// below, and call stubs.stop() at the end.
package org.telnovio.radiogo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

class Stubs private constructor(private val server: HttpServer, private val pool: ExecutorService) {

    val base = "http://127.0.0.1:${server.address.port}"

    // The addresses the app's settings take
    val catalogUrl get() = "$base/radio/stations-places.txt"     // Catalog.URL_LIST
    val oldCatalogUrl get() = "$base/radio/stations.txt"         // Catalog.URL_OLD
    val apiBase get() = "$base/api/radio-go"                     // Online.base
    val updateUrl get() = "$base/radio-go/android/update.json"   // Updater.checkUrl
    val forecastUrl get() = "$base/v1/forecast"                  // Weather.forecastUrl
    val geocodingUrl get() = "$base/v1/search"                   // Weather.geocodingUrl
    fun streamUrl(file: String) = "$base/stream/$file"

    /** Seconds of sound a stream plays before it ends; `?s=N` on a link overrides it. */
    @Volatile var streamSeconds = 20
    /** The server's news as id to text; null when there is none. */
    @Volatile var announcement: Pair<String, String>? = null
    /** The newest build the update check offers. */
    @Volatile var newestVersion = "1.3.0"
    @Volatile var newestCode = 7
    /** The bodies /report and /request took, in order. */
    val reports = CopyOnWriteArrayList<JSONObject>()
    val requests = CopyOnWriteArrayList<JSONObject>()
    /** The sync names (lowercase) with their PIN, version and favorites (station lines). */
    val syncs = ConcurrentHashMap<String, SyncName>()

    class SyncName(var pin: String, var version: Int, var favorites: List<String>)

    /** The catalogue made at start, with its links back to this server. */
    val catalogue = Catalogue(base)

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun route(path: String, handle: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                // Fails too when the answer had begun (a stream whose listener left)
                try { ex.reply(500, "text/plain", (e.message ?: "error").toByteArray()) } catch (_: Exception) {}
            } finally {
                ex.close()
            }
        }
    }

    companion object {
        fun start(): Stubs {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            // A thread an exchange, since streams take a while; daemons never keep a run alive
            val pool = Executors.newCachedThreadPool { Thread(it, "stubs").apply { isDaemon = true } }
            server.executor = pool
            val s = Stubs(server, pool)
            s.route("/radio/") { s.catalogue.serve(it) }
            s.route("/stream/") { s.stream(it) }
            s.route("/api/radio-go/") { s.api(it) }
            s.route("/radio-go/android/") { s.updates(it) }
            s.route("/v1/") { openMeteo(it) }
            s.route("/") { it.reply(404, "text/plain", "Not found".toByteArray()) }
            server.start()
            return s
        }
    }
}

internal fun HttpExchange.reply(status: Int, type: String?, body: ByteArray) {
    if (type != null) responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}

internal fun HttpExchange.json(status: Int, json: JSONObject) =
    reply(status, "application/json; charset=utf-8", json.toString().toByteArray())

/** The query's parameters, decoded; a repeated one keeps its last value. */
internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to
            URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

/** The JSON object in the request's body, or null. */
internal fun HttpExchange.body(): JSONObject? =
    try { JSONObject(requestBody.readBytes().toString(Charsets.UTF_8)) } catch (e: Exception) { null }
