package org.telnovio.radiogo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Where the daily alarm (Alarm.schedule) lands: it starts the playback service, which plays the
 * alarm's station and schedules the next day.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A foreground start, since the app may be in the background when the alarm fires.
        ContextCompat.startForegroundService(context,
            Intent(context, PlaybackService::class.java).setAction(PlaybackService.ACTION_ALARM))
    }
}
