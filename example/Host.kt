// The host's part: what a phone gives Radio Go and Robolectric doesn't, for the start (Start.kt)
// and the tests. It starts the stand-in servers of stubs/ and points the app's address settings
// at them, binds PlaybackService for MediaController, registers a stand-in audio/mpeg decoder for
// ExoPlayer and gives a coarse location. It holds nothing the app itself should.
package org.telnovio.radiogo.example

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.telnovio.radiogo.Catalog
import org.telnovio.radiogo.Online
import org.telnovio.radiogo.PlaybackService
import org.telnovio.radiogo.StationList
import org.telnovio.radiogo.Updater
import org.telnovio.radiogo.Weather
import org.telnovio.radiogo.stubs.Stubs

object Host {
    /** One set of stand-in servers for the whole run. */
    val stubs: Stubs by lazy { Stubs.start() }

    /** Davao City, where the phone says it is. */
    const val LAT = 7.07
    const val LON = 125.61

    /** Everything the phone does before the app's screens open; returns the application. */
    fun prepare(): Application {
        val app = RuntimeEnvironment.getApplication()
        // The app began loading the catalogue when it started, from its own addresses, which are
        // out of reach here: that load ends before the addresses point at the stand-ins.
        until { StationList.state != StationList.State.LOADING }
        Catalog.URL_LIST = stubs.catalogUrl
        Catalog.URL_OLD = stubs.oldCatalogUrl
        Online.base = stubs.apiBase
        Updater.checkUrl = stubs.updateUrl
        Weather.forecastUrl = stubs.forecastUrl
        Weather.geocodingUrl = stubs.geocodingUrl

        // Robolectric creates no service on bindService: create it as Android would, and hand
        // its binder to whoever binds it.
        val component = ComponentName(app, PlaybackService::class.java)
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(PlaybackService::class.java, bind).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(bind))

        // Robolectric's MediaCodec has no decoders: this one turns MP3 frames into silence.
        val name = "stand-in.audio.mpeg"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) })
                .build()).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(8192, 9216) { _, out ->
            out.put(ByteArray(out.remaining()))
        })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = LAT; longitude = LON }
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
        return app
    }

    /** Runs the main looper, with the app's background work going on, until [done] holds. */
    fun until(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Still waiting after $seconds s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /** Waits for the catalogue; a load that failed before the addresses pointed here is tried again. */
    fun catalogue(app: Application) = until {
        if (StationList.state == StationList.State.FAILED) StationList.load(app)
        StationList.state == StationList.State.READY
    }

    /** The shown texts inside a view, joined by " — ": what a person sees there. */
    fun text(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> v.text.toString()
        v is ViewGroup -> (0 until v.childCount).map { text(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" — ")
        else -> ""
    }
}
