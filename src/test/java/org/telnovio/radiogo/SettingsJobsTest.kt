package org.telnovio.radiogo

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.children
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsJobsTest : AppTest() {
    /** Types the texts into the shown dialog's visible fields, in order. */
    private fun type(vararg texts: String) = dialog()!!.window!!.decorView.getFocusables(View.FOCUS_FORWARD)
        .filterIsInstance<EditText>().zip(texts).forEach { (e, t) -> e.setText(t) }

    // Robolectric keeps this from one test to the next
    @After fun noInstallPermission() = shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    // J24, J23, J22: the Settings rows; About; How to use shows the help text's headings and paragraphs.
    @Test fun settingsAboutHelp() {
        launch()
        tab(R.id.tab_settings)
        assertEquals("Settings", screenTitle())
        assertEquals(listOf("Alarm", "Sync favorites", "Start the last station when Radio Go opens", "News",
            "Request a station", "Donate", "Check for updates", "How to use", "About"), rows().map(::title))
        tap("About")
        assertTrue(dialogText().startsWith("Radio Go 1.2.0 — Radio stations from all over the world"))
        pick("OK")
        tap("How to use")
        val help = Robolectric.buildActivity(HelpActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val shown = help.findViewById<LinearLayout>(R.id.help_body).children.toList()
        val blocks = app.assets.open("how_to_use.txt").reader().readText().split(Regex("\n\\s*\n")).filter { it.isNotBlank() }
        assertEquals(blocks.map { it.trim().removePrefix("# ") }, shown.map { (it as TextView).text.toString() })
        assertEquals(blocks.map { it.startsWith("# ") }, shown.map(ViewCompat::isAccessibilityHeading))
    }

    // J17: a station row's report action and Settings' request reach the server; no name keeps the form open.
    @Test fun reportAndRequest() {
        launch()
        tab(R.id.tab_favorites)
        val row = list().findViewHolderForAdapterPosition(0)!!.itemView
        val report = row.createAccessibilityNodeInfo().actionList.first { it.label == "Report a broken station" }
        row.performAccessibilityAction(report.id, null)
        pick("Send")
        assertEquals("Thank you! Your report about Shine Radio was sent to Bluecove.", said().last())
        val sent = stubs.reports.single()
        assertEquals(listOf(Station.SHINE_RADIO.url, "Does not play"), listOf(sent["url"], sent["problem"]))
        tab(R.id.tab_settings)
        tap("Request a station")
        pick("Send")
        assertTrue(dialogText().endsWith("Please type the name of the station. — Cancel — Send"))
        type("Radyo Mindanao", "Davao")
        pick("Send")
        assertEquals("Thank you! Your request for Radyo Mindanao was sent to Bluecove.", said().last())
        assertEquals(listOf("Radyo Mindanao", "Davao"), stubs.requests.single().let { listOf(it["name"], it["country"]) })
    }

    // J18: news shows once per id when the app opens, and always from Settings.
    @Test fun news() {
        stubs.announcement = "n7" to "New stations in Mindanao."
        launch()
        assertEquals("News from Bluecove — New stations in Mindanao. — Close", dialogText())
        pick("Close")
        launch()
        assertNull(dialog())
        tab(R.id.tab_settings)
        tap("News")
        assertEquals("News from Bluecove — New stations in Mindanao. — Close", dialogText())
        pick("Close")
        stubs.announcement = null
        tap("News")
        assertEquals("There is no news from Bluecove right now.", said().last())
    }

    // J19: Donate opens the page in a browser, and says its address where there is none.
    @Test fun donate() {
        launch()
        tab(R.id.tab_settings)
        // Robolectric starts any activity unless asked to check that one can open it
        shadowOf(app).checkActivities(true)
        tap("Donate")
        assertEquals("No web browser was found on this phone. The page is bluecove.example/donate.", said().last())
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("https://bluecove.example/donate"))
        shadowOf(app.packageManager).addResolveInfoForIntent(page,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        tap("Donate")
        assertTrue(page.filterEquals(shadowOf(main).nextStartedActivity))
    }

    // J20: link with a name and PIN; an edit syncs 3 s later; change the PIN; a wrong PIN stops
    // auto sync; join again; stop.
    @Test fun syncFavorites() {
        launch()
        tab(R.id.tab_settings)
        tap("Sync favorites")
        type("Sunny-Radio", "123456", "123456")
        pick("Start syncing")
        val sync = stubs.syncs["sunny-radio"]!!
        assertEquals(listOf(Station.SHINE_RADIO.toLine()), sync.favorites)
        val store = Store.get(app)
        val love = Station("Love Radio", stubs.streamUrl("love-radio.mp3"))
        // Edits in a row: one sync, 3 s after the last
        store.addFavorite(love)
        pump(2000)
        store.moveFavorite(love, -1)
        pump(2990)
        // The requests asked so far have answered, the clock kept still
        CountDownLatch(1).apply { Net.bg({ countDown() }) {} }.await()
        assertEquals(1, sync.version)
        pump(10)
        settle()
        assertEquals(listOf(love, Station.SHINE_RADIO).map { it.toLine() }, sync.favorites)

        tap("Sync favorites")
        pick("Change the PIN")
        type("654321", "654321")
        pick("Change")
        assertEquals("654321" to "654321", sync.pin to store.syncPin)

        sync.pin = "111111"
        store.removeFavorite(love)
        pump(3000)
        settle()
        assertTrue(store.syncStopped)
        // The server's reason of a 401 is lost on the JVM (its HttpURLConnection drops the body of
        // a streamed POST's 401); a phone shows "The PIN is wrong for sunny-radio."
        assertTrue(said().last().matches(Regex("Favorites sync stopped: .+ Open Settings, " +
            "Sync favorites, to type the sync name and PIN again\\.")))
        store.addFavorite(love)
        pump(3000)
        settle()
        assertEquals(2, sync.version)

        tap("Sync favorites")
        type("sunny-radio", "111111")
        pick("Start syncing")
        assertFalse(store.syncStopped)
        tap("Sync favorites")
        pick("Stop syncing")
        pick("Stop syncing")
        assertEquals("" to "", store.syncName to store.syncPin)
    }

    // J21: the quiet check when the app opens downloads and installs a newer version; by hand, none
    // newer; the next opening checks again only a day later.
    @Test fun updates() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        stubs.newestCode = 7
        launch()
        assertTrue("Updating Radio Go to version 1.3.0." in said())
        assertTrue(File(app.cacheDir, "update.apk").length() > 0)
        fun installs() = shadowOf(app).broadcastIntents.count { it.component?.className == InstallResult::class.java.name }
        assertEquals(1, installs())
        stubs.newestCode = 6
        tab(R.id.tab_settings)
        tap("Check for updates")
        assertEquals("You have the newest version, 1.2.0.", said().last())
        stubs.newestCode = 7
        launch()
        assertEquals(1, installs())
        Store.get(app).lastUpdateCheck -= 24 * 3600_000L
        launch()
        assertEquals(2, installs())
    }

    // J21's other ends: without the install permission its setting is offered; a failed check is
    // said when asked; the installer asks for a confirmation, or fails with a reason.
    @Test fun updateRefusals() {
        stubs.newestCode = 7
        // A screen turned while the update downloads is gone: no dialog shows on it
        val held = CountDownLatch(1)
        StationList.query({ held.await() }) {}
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        held.countDown()
        settle(); settle()
        assertTrue(File(app.cacheDir, "update.apk").length() > 0)
        assertNull(dialog())
        Store.get(app).lastUpdateCheck = 0
        launch()
        assertTrue(dialogText().startsWith("Allow updates — Radio Go 1.3.0 is ready."))
        pick("Open the setting")
        val setting = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:org.telnovio.radiogo", setting.dataString)
        Updater.checkUrl = stubs.base + "/missing.json"
        tab(R.id.tab_settings)
        tap("Check for updates")
        assertEquals("Could not check for updates. Check the internet.", said().last())
        val confirm = Intent(Intent.ACTION_INSTALL_PACKAGE)
        InstallResult().onReceive(app, Intent().putExtra(Intent.EXTRA_INTENT, confirm)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertTrue(confirm.filterEquals(shadowOf(app).nextStartedActivity))
        InstallResult().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"))
        settle()
        assertEquals("The update could not be installed: no space.", said().last())
    }
}
