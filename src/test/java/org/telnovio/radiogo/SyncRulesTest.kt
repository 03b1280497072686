// The favorites sync's rules: SyncMerge.merge, Online.sync against the stand-in Radio Go server
// (create, join, a conflict, wrong PIN, unknown name), the name and PIN checks; and the update check.
package org.telnovio.radiogo

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.telnovio.radiogo.example.Host

class SyncRulesTest {
    private val a = Station("A", "http://s/a")
    private val b = Station("B", "http://s/b")
    private val c = Station("C", "http://s/c")
    private val d = Station("D", "http://s/d")
    private val stubs = Host.stubs

    @Test fun merge() {
        // No sync yet: joined, the server's first, one per link whatever its case
        val upper = Station("A here", "HTTP://S/A")
        assertEquals(listOf(a, b, c), SyncMerge.merge(listOf(upper, c), null, listOf(a, b)))
        // The server unchanged since the last sync: the local list as it is
        val base = setOf("http://s/a", "http://s/b")
        assertEquals(listOf(c, a), SyncMerge.merge(listOf(c, a), base, listOf(b, a)))
        // Changed on both sides: deleted here leaves the server's, added here comes last
        assertEquals(listOf(a, d, c), SyncMerge.merge(listOf(a, c), base, listOf(b, a, d)))
    }

    @Test fun syncCreateJoinAndRefusals() {
        Online.base = stubs.apiBase
        val name = "Rules-${System.nanoTime()}"
        assertEquals(listOf(a, b), Online.sync(name, "123456", listOf(a, b), null, true).favorites)
        val taken = Online.sync(name, "654321", listOf(c), null, true)
        assertTrue(taken.problem!!.contains("taken"))
        assertFalse(taken.wrongPin)
        // Another device joins: both lists, the server's first
        assertEquals(listOf(a, b, c), Online.sync(name, "123456", listOf(c), null, false).favorites)
        assertEquals(SyncMerge.toLines(listOf(a, b, c)), stubs.syncs[name.lowercase()]!!.favorites)
        // A wrong PIN, and a name the server doesn't know, both stop with wrongPin
        val wrong = Online.sync(name, "000000", listOf(c), null, false)
        assertTrue(wrong.wrongPin && wrong.favorites == null && wrong.problem != null)
        assertTrue(Online.sync("nobody-${System.nanoTime()}", "123456", listOf(c), null, false).wrongPin)
        // No server at all: a problem to show, the PIN not blamed
        Online.base = stubs.base.substringBeforeLast(':') + ":" + ServerSocket(0).use { it.localPort }
        val offline = Online.sync(name, "123456", listOf(c), null, false)
        assertTrue(offline.problem!!.startsWith("Could not reach") && !offline.wrongPin)
    }

    @Test fun syncConflictRetriesAndLandsMerged() {
        val name = "conflict-${System.nanoTime()}"
        Online.base = stubs.apiBase
        Online.sync(name, "123456", listOf(a, b), null, true)
        // Between this device's get and its put, another device saves D
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        var puts = 0
        proxy.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            if (ex.requestURI.path.endsWith("/sync/put") && puts++ == 0) {
                stubs.syncs[name]!!.apply { favorites = favorites + d.toLine(); version++ }
            }
            val to = URL(stubs.base + ex.requestURI).openConnection() as HttpURLConnection
            to.requestMethod = "POST"
            to.doOutput = true
            to.outputStream.use { it.write(body) }
            val out = (if (to.responseCode >= 400) to.errorStream else to.inputStream).readBytes()
            ex.sendResponseHeaders(to.responseCode, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        proxy.start()
        try {
            Online.base = "http://${proxy.address.hostString}:${proxy.address.port}/api/radio-go"
            val r = Online.sync(name, "123456", listOf(a, b, c), setOf("http://s/a", "http://s/b"), false)
            assertEquals(2, puts)
            assertEquals(listOf(a, b, d, c), r.favorites)
            assertEquals(SyncMerge.toLines(listOf(a, b, d, c)), stubs.syncs[name]!!.favorites)
        } finally {
            proxy.stop(0)
        }
    }

    @Test fun syncNameAndPin() {
        assertNull(Online.checkSyncName("my.sync-1_"))
        assertTrue(Online.checkSyncName("ab")!!.contains("3 to 30"))
        assertTrue(Online.checkSyncName("my sync")!!.contains("without spaces"))
        assertTrue(Online.checkSyncName("Émile")!!.contains("without spaces"))
        assertTrue(Online.checkSyncName("_abc")!!.contains("starts with"))
        assertTrue(Online.isPin("012345"))
        assertFalse(Online.isPin("12345"))
        assertFalse(Online.isPin("12345a"))
    }

    @Test fun updateOnlyWhenNewer() {
        Updater.checkUrl = stubs.updateUrl
        stubs.newestCode = BuildConfig.VERSION_CODE + 1
        val u = Updater.check()!!
        assertEquals(stubs.newestVersion to BuildConfig.VERSION_CODE + 1, u.version to u.code)
        assertTrue(u.apk.startsWith(stubs.base) && u.apk.endsWith(".apk"))
        stubs.newestCode = BuildConfig.VERSION_CODE
        assertNull(Updater.check())
        // A server that can't answer is an error, not "no update"
        Updater.checkUrl = stubs.base + "/radio-go/android/missing.json"
        assertThrows(IOException::class.java) { Updater.check() }
    }
}
