// The base of the job tests: the host's part (example/Host.kt), the app's objects and the stand-in
// servers made clean for each test, and what a person does on MainActivity.
package org.telnovio.radiogo

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.session.MediaController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telnovio.radiogo.example.Host

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: Application
    lateinit var main: MainActivity
    val stubs get() = Host.stubs

    @Before fun prepare() {
        reset()
        app = Host.prepare()
        // The app's start wired Sync to the Store that reset() let go
        Sync.start(app)
        stubs.apply {
            announcement = null; reports.clear(); requests.clear(); syncs.clear()
            newestCode = BuildConfig.VERSION_CODE; streamSeconds = 20
        }
        // said() reads what say() announces to the screen reader
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
    }

    @After fun release() {
        if (!::app.isInitialized) return
        (get(PlayerHub, "controller") as MediaController?)?.release()
        // Android destroys the service when nothing is bound: onDestroy frees the session's id
        // for the next test's service, and stops the players.
        service()?.onDestroy()
        reset()
    }

    /** The host's PlaybackService, reached through the binder it hands out. */
    fun service(): PlaybackService? {
        var binder: IBinder? = null
        app.bindService(Intent(app, PlaybackService::class.java), object : ServiceConnection {
            override fun onServiceConnected(n: ComponentName, b: IBinder) { binder = b }
            override fun onServiceDisconnected(n: ComponentName) {}
        }, 0)
        pump()
        return (binder?.let { get(it, "serviceReference") } as WeakReference<*>?)?.get() as PlaybackService?
    }

    /** The app's objects outlive a test in the sandbox: back to how a new process has them. */
    private fun reset() {
        Store::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (get(PlayerHub, "waiting") as MutableList<*>).clear()
        (get(PlayerHub, "listeners") as MutableList<*>).clear()
        (get(StationList, "listeners") as MutableList<*>).clear()
        mapOf("controller" to null, "connecting" to null, "status" to PlaybackService.STATUS_STOPPED, "recording" to false,
            "sleepEnds" to 0L).forEach { (k, v) -> set(PlayerHub, k, v) }
        mapOf("busy" to false, "again" to false, "lastSync" to 0L).forEach { (k, v) -> set(Sync, k, v) }
        set(Dialogs, "updating", false)
        // Material's message queue too: a message of the last test that is not yet collected
        // would hold back the first one of the next until its exit animation ran.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
    private fun get(o: Any, name: String): Any? = field(o, name).get(o)
    private fun set(o: Any, name: String, v: Any?) = field(o, name).set(o, v)

    /** Opens the app as the launcher (or a link) does, and waits for its screen. */
    fun launch(intent: Intent? = null): MainActivity {
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Host.catalogue(app)
        settle()
        return main
    }

    /** Runs the main looper for a while of its clock; until: until done() holds (real time). */
    fun pump(ms: Long = 10) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun until(seconds: Int = 30, done: () -> Boolean) = Host.until(seconds, done)

    /** Runs until the app's background work asked so far has answered on the main thread. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        var n = 0
        StationList.query({}) { n++ }
        Net.bg({}) { n++ }
        until { n == 2 }
        pump(100)
    }

    /** The shown screen's list and its rows; a row's title as it shows. */
    fun list(): RecyclerView = main.supportFragmentManager.findFragmentById(R.id.content)!!.requireView()
        .let { it.findViewById(R.id.list) ?: it.findViewById(R.id.results) }
    fun rows(): List<Row> = (list().adapter as RowAdapter).rows
    fun title(r: Row) = when (r) {
        is Row.ItemRow -> r.title
        is Row.StationRow -> r.station.name
        is Row.GroupRow -> r.group.name
    }

    /** Taps the row with this title, once scrolled into sight. */
    fun tap(title: String) {
        val i = rows().indexOfFirst { title(it) == title }
        check(i >= 0) { "No row \"$title\" in ${rows().map(::title)}" }
        list().scrollToPosition(i)
        until { list().findViewHolderForAdapterPosition(i) != null }
        list().findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        settle()
    }

    /** Taps the tab with this id. */
    fun tab(id: Int) { main.findViewById<View>(id).performClick(); settle() }

    fun screenTitle() = main.findViewById<MaterialToolbar>(R.id.toolbar).title.toString()

    /** The message showing now (say()'s Snackbar), or null. */
    fun snack() = main.window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** What the app said (say(): shown and spoken), oldest first. */
    fun said(): List<String> = shadowOf(app.getSystemService(AccessibilityManager::class.java))
        .sentAccessibilityEvents.filter { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT }
        .map { it.text.joinToString("") }

    /** The dialog shown last, or null; text(dialog()!!.window!!.decorView) reads it. */
    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** The texts of the shown dialog. */
    fun dialogText() = text(dialog()!!.window!!.decorView)

    /** Taps the shown dialog's list item or button that reads this text. */
    fun pick(text: String) {
        val d = dialog()!!
        val items = d.listView?.adapter
        val i = (0 until (items?.count ?: 0)).firstOrNull { items!!.getItem(it).toString() == text }
        if (i != null) d.listView.performItemClick(null, i, items!!.getItemId(i))
        // The buttons: neutral (-3), negative, positive (-1)
        else (-3..-1).map(d::getButton).first { it.isShown && it.text.toString() == text }.performClick()
        settle()
    }

    /** The shown texts inside a view, joined by " — ". */
    fun text(v: View) = Host.text(v)
}
