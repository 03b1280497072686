// Store's rules: the favorites and their edit hook, moves, history, volume and the default station.
package org.telnovio.radiogo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val a = Station("A", "http://s/a")
    private val b = Station("B", "http://s/b")
    private val c = Station("C", "http://s/c")

    // A new Store over this test's files, as a new process has it
    private fun store(): Store {
        Store::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return Store.get(RuntimeEnvironment.getApplication())
    }

    private lateinit var s: Store
    private var edits = 0
    private var changes = 0

    @Before fun fresh() {
        s = store()
        s.onFavoritesEdited = { edits++ }
        s.listen { changes++ }
    }

    @Test fun favoritesAddRemoveAndTheEditHook() {
        // No file yet: the default station
        assertEquals(listOf(Station.SHINE_RADIO), s.favorites)
        s.addFavorite(a)
        s.addFavorite(Station("A again", " HTTP://S/A"))  // the same stream
        assertEquals(listOf(Station.SHINE_RADIO, a), s.favorites)
        assertEquals(1, edits)
        s.removeFavorite(Station("other name", "http://s/A"))
        s.removeFavorite(Station.SHINE_RADIO)
        assertEquals(3, edits)
        // A saved empty list stays empty: only a missing file gives the default
        assertEquals(emptyList<Station>(), store().favorites)
        // Adopting the server's list tells listeners but is no user edit
        s.replaceFavorites(listOf(b))
        assertEquals(3, edits)
        assertEquals(4, changes)
        assertEquals(listOf(b), store().favorites)
    }

    @Test fun moveFavoriteByOffset() {
        s.replaceFavorites(listOf(a, b, c))
        assertTrue(s.moveFavorite(a, 2))
        assertEquals(listOf(b, c, a), s.favorites)
        assertTrue(s.moveFavorite(a, -1))
        assertEquals(listOf(b, a, c), s.favorites)
        assertEquals(2, edits)
        // Past either end, or not a favorite: nothing moves, nothing is told
        assertFalse(s.moveFavorite(b, -1))
        assertFalse(s.moveFavorite(c, 1))
        assertFalse(s.moveFavorite(Station.SHINE_RADIO, 1))
        assertEquals(listOf(b, a, c), store().favorites)
        assertEquals(2, edits)
    }

    @Test fun historyNewestFirstWithoutDuplicatesCapped() {
        for (i in 1..101) s.addHistory(Station("S$i", "http://s/$i"))
        s.addHistory(Station("S50 again", "HTTP://S/50"))
        val h = store().history
        assertEquals(100, h.size)
        assertEquals(listOf("S50 again", "S101", "S100"), h.take(3).map { it.name })
        assertEquals(1, h.count { it.url.equals("http://s/50", true) })
        assertEquals("S2", h.last().name)
    }

    @Test fun volumeStaysWithinZeroToOne() {
        s.volume = 1.5f
        assertEquals(1f, s.volume)
        s.volume = -0.2f
        assertEquals(0f, s.volume)
        s.volume = 0.4f
        assertEquals(0.4f, s.volume)
    }
}
