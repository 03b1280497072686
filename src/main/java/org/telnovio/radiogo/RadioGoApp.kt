/*
 * Initializes Cast, which may fail without harm, then loads StationList and starts Sync when the
 * process starts.
 */
package org.telnovio.radiogo

import android.app.Application

import androidx.media3.cast.Cast

class RadioGoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            Cast.getSingletonInstance(this).initialize()
        } catch (_: Exception) {
            // Casting stays unavailable, nothing else breaks.
        }
        StationList.load(this)
        Sync.start(this)
    }
}
