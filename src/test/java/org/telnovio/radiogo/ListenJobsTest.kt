package org.telnovio.radiogo

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

class ListenJobsTest : AppTest() {
    private val love get() = Station("Love Radio", stubs.streamUrl("love-radio.mp3"))
    private val davao get() = Station("Davao News Radio", stubs.streamUrl("davao-news.mp3"))

    private fun shown(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun playing(name: String) =
        until { shown(main, R.id.mini_title) == name && shown(main, R.id.mini_status) == "Playing" }
    private fun search(words: String) { main.findViewById<EditText>(R.id.search_text).setText(words); settle() }

    /** Runs a station row's action from its long-press menu, or as a screen reader does. */
    private fun act(title: String, action: String, menu: Boolean = false) {
        val i = rows().indexOfFirst { title(it) == title }
        list().scrollToPosition(i)
        until { list().findViewHolderForAdapterPosition(i) != null }
        val v = list().findViewHolderForAdapterPosition(i)!!.itemView
        if (menu) {
            assertTrue(v.performLongClick())
            val p = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(p).onMenuItemClickListener.onMenuItemClick(
                (0 until p.menu.size()).map(p.menu::getItem).first { it.title == action })
        } else {
            assertTrue(v.performAccessibilityAction(v.createAccessibilityNodeInfo().actionList.first { it.label == action }.id, null))
        }
        settle()
    }

    /** The text the share chooser that was just started sends. */
    private fun shared(a: android.app.Activity): String? {
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
    }


    // J4: typed words show the matching stations with a count; a tap plays.
    @Test fun search() {
        launch()
        tab(R.id.tab_search)
        assertEquals("Search", screenTitle())
        search("davao")
        val found = Catalog.search("davao")
        assertTrue(found.size > 1)
        assertEquals(found.map { it.name }, rows().map(::title))
        assertEquals("${found.size} stations found", shown(main, R.id.search_count))
        tap("Davao News Radio")
        playing("Davao News Radio")
        search("davao zzz")
        assertEquals(emptyList<Row>(), rows())
        assertEquals("No stations found", shown(main, R.id.search_count))
    }

    // J6: a station row's actions, by long-press menu and by screen reader, on Search and Favorites.
    @Test fun favoritesAndRowActions() {
        launch()
        tab(R.id.tab_search)
        search("love radio")
        act("Love Radio", "Add to favorites", menu = true)
        assertEquals("Love Radio added to favorites.", said().last())
        tab(R.id.tab_favorites)
        assertEquals("Favorites", screenTitle())
        assertEquals(listOf("Shine Radio", "Love Radio"), rows().map(::title))
        act("Shine Radio", "Move up")
        assertEquals("Already at the top.", said().last())
        act("Shine Radio", "Move down", menu = true)
        assertEquals(listOf("Love Radio", "Shine Radio"), rows().map(::title))
        assertEquals(listOf("Love Radio", "Shine Radio"), Store.get(app).favorites.map { it.name })
        act("Love Radio", "Share link")
        assertEquals(Online.shareText(Store.get(app).favorites[0]), shared(main))
        act("Love Radio", "Report a broken station", menu = true)
        assertTrue(dialogText().startsWith("Report a broken station"))
        pick("Cancel")
        act("Shine Radio", "Remove from favorites")
        assertEquals(listOf("Love Radio"), rows().map(::title))
        assertEquals("Shine Radio removed from favorites.", said().last())
    }

    // J8: a name and a stream link are added to the favorites and play; a non-link is refused.
    @Test fun addByLink() {
        launch()
        fun add(name: String, link: String) {
            tap("Add by link")
            val (n, l) = dialog()!!.window!!.decorView.getFocusables(View.FOCUS_FORWARD).filterIsInstance<EditText>()
            n.setText(name); l.setText(link)
            pick("Add to favorites")
        }
        add("My Radio", stubs.streamUrl("mine.mp3"))
        assertEquals(Station("My Radio", stubs.streamUrl("mine.mp3")), Store.get(app).favorites.last())
        assertEquals("My Radio added to favorites.", said().last())
        playing("My Radio")
        add("Bad", "www.example.com/live")
        assertEquals("That is not a link. A stream link starts with http or https.", said().last())
        assertEquals(2, Store.get(app).favorites.size)
    }

    // J9 (and J6's ring): Now Playing's controls; next and previous go round the favorites.
    @Test fun nowPlaying() {
        Store.get(app).replaceFavorites(listOf(love, davao))
        launch()
        tab(R.id.tab_favorites)
        tap("Love Radio")
        playing("Love Radio")
        main.findViewById<View>(R.id.mini_open).performClick()
        val np = Robolectric.buildActivity(NowPlayingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        fun press(id: Int) { np.findViewById<View>(id).performClick(); settle() }
        fun now(name: String, status: String = "Playing") =
            until { shown(np, R.id.np_name) == name && shown(np, R.id.np_status) == status }
        now("Love Radio")
        press(R.id.np_next); now("Davao News Radio")
        press(R.id.np_next); now("Love Radio")
        press(R.id.np_previous); now("Davao News Radio")
        press(R.id.np_play); now("Davao News Radio", "Stopped")
        assertFalse(PlayerHub.isOn)
        press(R.id.np_play); now("Davao News Radio")
        // The keyboard's minus on the slider, one 5% step down; the service saves it
        np.findViewById<Slider>(R.id.np_volume).onKeyDown(KeyEvent.KEYCODE_MINUS, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS))
        until { Store.get(app).volume == 0.95f }
        // Out of the favorites, the queue holds this station only; back in, the ring again
        press(R.id.np_favorite)
        assertEquals("Davao News Radio removed from favorites.", said().last())
        assertEquals(listOf(love), Store.get(app).favorites)
        assertEquals("Add to favorites", shown(np, R.id.np_favorite))
        assertFalse(np.findViewById<View>(R.id.np_next).isEnabled)
        press(R.id.np_favorite)
        assertEquals(listOf(love, davao), Store.get(app).favorites)
        assertTrue(np.findViewById<View>(R.id.np_next).isEnabled)
        press(R.id.np_share)
        assertEquals(Online.shareText(davao), shared(np))
        press(R.id.np_report)
        assertTrue(dialogText().startsWith("Report a broken station"))
    }

    // J16: a shared listen link, web or radiogo:, opens the app on that station.
    @Test fun listenLinks() {
        // As the system finds the app for a link
        fun link(s: String) = Intent(Intent.ACTION_VIEW, Uri.parse(s)).also {
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(it, 0)?.activityInfo?.name)
        }
        val c = Robolectric.buildActivity(MainActivity::class.java, link(Online.shareLink(love))).setup()
        main = c.get()
        assertEquals("Playing Love Radio.", snack())
        playing("Love Radio")
        c.newIntent(link("radiogo:?n=Davao%20News&u=" + Uri.encode(davao.url)))
        playing("Davao News")
        assertEquals("Playing Davao News.", said().last())
        // Said on opening too, not only shown
        assertTrue("Playing Love Radio." in said())
    }

    // J25: with the Settings toggle on, the app opens playing the last station; off, nothing plays.
    @Test fun startLastStation() {
        Store.get(app).lastStation = love
        launch()
        assertNull(PlayerHub.station)
        tab(R.id.tab_settings)
        tap("Start the last station when Radio Go opens")
        assertEquals(true, (rows().first { title(it).startsWith("Start") } as Row.ItemRow).toggle)
        launch()
        assertEquals(love.url, PlayerHub.station?.url)
        playing("Love Radio")
    }
}
