// The jobs that rest on PlaybackService: sleep timer, record, alarm, voice search from other apps,
// Cast's fallback; then its retries and failure status.
package org.telnovio.radiogo

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.provider.MediaStore
import android.widget.TextView
import androidx.media3.cast.Cast
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.telnovio.radiogo.example.Host

class ServiceJobsTest : AppTest() {
    private val love get() = Station("Love Radio", stubs.streamUrl("love-radio.mp3"), "Philippines")
    private val status get() = main.findViewById<TextView>(R.id.mini_status)

    /** Opens the app with [s] as the last station, and plays it with the mini player's button. */
    private fun playing(s: Station = love) {
        Store.get(app).lastStation = s
        launch()
        main.findViewById<MaterialButton>(R.id.mini_play).performClick()
        until { PlayerHub.station?.name == s.name && PlayerHub.status != "Stopped" }
    }

    /** Now Playing, as the mini player's open button starts it. */
    private fun nowPlaying(): NowPlayingActivity {
        main.findViewById<MaterialButton>(R.id.mini_open).performClick()
        return Robolectric.buildActivity(NowPlayingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    // J10: Now Playing's sleep button > 15 minutes: the countdown shows, and playback stops then.
    @Test fun sleepTimer() {
        playing()
        val np = nowPlaying()
        val sleep = np.findViewById<MaterialButton>(R.id.np_sleep)
        sleep.performClick()
        pick("15 minutes")
        until { sleep.text.toString() == "Sleep timer, 15 minutes left" }
        assertTrue("The radio stops in 15 minutes." in said())
        pump(5 * 60_000)
        assertEquals(10, PlayerHub.sleepMinutesLeft)
        // The player's thread runs in real time: a long jump of the clock leaves it stuck and
        // reconnecting. The last seconds run in small steps from steady playback.
        pump(10 * 60_000 - 8_000)
        until { PlayerHub.isPlaying }
        until { !PlayerHub.isOn }
        assertEquals("Stopped", PlayerHub.status)
        assertEquals("Sleep timer", sleep.text.toString())
    }

    // J11: Now Playing's record button saves the playing stream in Music/Radio Go; again stops it.
    @Test fun record() {
        playing()
        until { PlayerHub.isPlaying }
        val np = nowPlaying()
        val record = np.findViewById<MaterialButton>(R.id.np_record)
        assertTrue(record.isEnabled)
        record.performClick()
        until { "Recording Love Radio." in said() }
        until { record.text.toString() == "Stop recording" }
        record.performClick()
        until { "Recording saved in Music, Radio Go." in said() }
        assertEquals("Record", record.text.toString())
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Music/Radio Go", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Love Radio .*\\.mp3")))
        // Published once written
        assertEquals(0, shadowOf(app.contentResolver).updateStatements.single().contentValues
            .getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    // J12: Settings > Alarm > on: AlarmManager holds an alarm for AlarmReceiver; when it fires, the
    // service plays the alarm's station and sets the next day's.
    @Test fun alarm() {
        val store = Store.get(app)
        store.alarmStation = love
        // Set for the minute just gone, as it is when the alarm fires
        store.alarmMinutes = Calendar.getInstance().let { (it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] + 1439) % 1440 }
        launch()
        main.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_settings
        settle()
        tap("Alarm")
        assertEquals("Alarm", screenTitle())
        tap("Alarm")
        assertTrue(store.alarmOn)
        assertTrue("Alarm on, every day at ${Alarm.timeText(store.alarmMinutes)}." in said())
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = am.scheduledAlarms.single()
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)

        shadowOf(app).clearStartedServices()
        am.fireAlarm(alarm)
        settle()
        assertEquals(0, am.scheduledAlarms.size)
        val start = shadowOf(app).nextStartedService
        assertEquals(PlaybackService.ACTION_ALARM, start.action)
        service()!!.onStartCommand(start, 0, 1)
        until { PlayerHub.isPlaying }
        assertEquals("Love Radio", main.findViewById<TextView>(R.id.mini_title).text)
        val next = am.scheduledAlarms.single().triggerAtTime - System.currentTimeMillis()
        assertTrue(next in 23 * 3_600_000L..24 * 3_600_000L)

        tap("Alarm")
        assertFalse(store.alarmOn)
        assertEquals(0, am.scheduledAlarms.size)
    }

    // J15: another app's controller asks for "Love Radio" by a search query; the session finds it
    // in the catalogue and plays it.
    @Test fun voiceSearchFromOtherApps() {
        Host.catalogue(app)
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        until { future.isDone }
        val c = future.get()
        try {
            c.setMediaItem(MediaItem.Builder().setRequestMetadata(
                MediaItem.RequestMetadata.Builder().setSearchQuery("Love Radio").build()).build())
            c.prepare()
            c.play()
            until { c.isPlaying }
            assertEquals(love.url, c.currentMediaItem?.toStation()?.url)
            assertEquals("Love Radio", c.mediaMetadata.title)
        } finally { c.release() }
    }

    // J26: Cast can't start here: the cast button is hidden and a station plays on the phone.
    @Test fun castFallsBackToPhone() {
        // The library's Cast outlives a test in the sandbox, as the app's objects do (AppTest):
        // one whose setup was cut off by an earlier test's end would never answer.
        Cast::class.java.getDeclaredField("singletonInstance").apply { isAccessible = true }.set(null, null)
        playing()
        until { PlayerHub.isPlaying }
        val castButton = main.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_cast)
        // Hidden once Cast's setup has failed
        until { !castButton.isVisible }
        until { status.text.toString() == "Playing" }
    }

    // A link that fails reconnects after 2, 4, ... 12 s, then says it can't be reached and is off;
    // a station that plays clears the failure.
    @Test fun retriesThenFailure() {
        playing(Station("Broken Test FM", stubs.streamUrl("broken.mp3")))
        until { PlayerHub.status == "Reconnecting" }
        assertEquals("Reconnecting", status.text.toString())
        val from = SystemClock.elapsedRealtime()
        var n = 0
        while (PlayerHub.status != "Can't be reached right now") {
            check(n++ < 200) { "Still ${PlayerHub.status}" }
            pump(500)
            Thread.sleep(20)
        }
        // Not before the six waits have passed
        assertTrue(SystemClock.elapsedRealtime() - from >= 40_000)
        assertFalse(PlayerHub.isOn)
        assertEquals("Can't be reached right now", status.text.toString())
        PlayerHub.play(main, love)
        until { PlayerHub.isPlaying && PlayerHub.status == "Playing" }
        assertTrue(PlayerHub.isOn)
    }

    // Stop while reconnecting drops the pending retry: the station stays off and "Stopped".
    @Test fun stopWhileReconnecting() {
        playing(Station("Broken Test FM", stubs.streamUrl("broken.mp3")))
        until { PlayerHub.status == "Reconnecting" }
        main.findViewById<MaterialButton>(R.id.mini_play).performClick()
        repeat(40) { pump(500); Thread.sleep(20) }
        assertFalse(PlayerHub.isOn)
        assertEquals("Stopped", PlayerHub.status)
        assertEquals("Stopped", status.text.toString())
    }
}
