/*
 * Works out when the daily alarm should next fire and hands that moment to AlarmManager as one
 * broadcast to AlarmReceiver. schedule reads the on/off switch and minutes-after-midnight from
 * Store, drops any earlier registration and sets a new one only while the alarm is on. It picks an
 * exact alarm clock when allowed and an inexact idle-tolerant alarm otherwise. timeText turns the
 * same minutes value into a 12-hour label.
 */
package org.telnovio.radiogo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

// Daily alarm: the user sets a time and a station; the alarm fires at that time
// every day.
object Alarm {

    /**
     * Both cancel and set build their PendingIntent with this request code and the same receiver
     * intent, so cancel matches what an earlier schedule call registered.
     */
    private const val REQUEST = 7

    private fun intent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, REQUEST,
            Intent(context, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Milliseconds (epoch) of the next occurrence of [minutes]-after-midnight
     * that is strictly in the future, relative to [now].
     *
     * Built by copying [now] as a Calendar and overwriting hour/minute/second/
     * millisecond while keeping the *current* date; if the candidate is not
     * after [now], roll forward one day.
     */
    fun nextTime(minutes: Int, now: Calendar = Calendar.getInstance()): Long {
        // Example: minutes 450 gives hour 7 and minute 30, so the target is 7:30:00.000 on now's
        // date.
        val target = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Equal times count as past, so at exactly 7:30:00.000 the alarm moves to the next day.
        if (target.timeInMillis <= now.timeInMillis) {
            target.add(Calendar.DAY_OF_YEAR, 1)
        }
        return target.timeInMillis
    }

    fun schedule(context: Context) {
        val s = Store.get(context)
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(intent(context))                                // clear any stale alarm first
        if (!s.alarmOn) return
        val triggerAt = nextTime(s.alarmMinutes)
        val operation = intent(context)
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            // Exact alarms not allowed: fall back to an inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        } else {
            // The alarm-clock info carries MainActivity's pending intent as the show intent, while
            // operation is what fires at triggerAt.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, MainActivity.pendingIntent(context)), operation)
        }
    }

    /**
     * Hour 0 maps to 12, so 0 gives "12:00 AM", 720 gives "12:00 PM" and 780 gives "1:00 PM".
     */
    fun timeText(minutes: Int) = "%d:%02d %s".format(
        (minutes / 60 % 12).let { if (it == 0) 12 else it }, minutes % 60,
        if (minutes / 60 < 12) "AM" else "PM"
    )
}
