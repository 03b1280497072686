/*
 * Lets the user toggle the daily alarm, set its time and choose its station. refresh rebuilds the
 * three rows from Store, and taps either flip the switch and reschedule, or open a dialog whose
 * callback refreshes the list.
 */
package org.telnovio.radiogo

import org.telnovio.radiogo.Row.ItemRow

// Alarm — turn the daily alarm on/off, set the time, and pick the station it
// wakes to. Uses the shared list screen (ListScreen).
class AlarmFragment : ListScreen() {
    override val title get() = "Alarm"

    override fun refresh() {
        val ctx = requireContext()
        val s = Store.get(ctx)
        show(listOf(
            ItemRow("on", "Alarm", if (s.alarmOn) "Every day at ${Alarm.timeText(s.alarmMinutes)}" else "", toggle = s.alarmOn),
            ItemRow("time", "Time", Alarm.timeText(s.alarmMinutes), icon = R.drawable.ic_alarm),
            ItemRow("station", "Station", s.alarmStation?.label ?: "Your first favorite", icon = R.drawable.ic_favorite)
        ))
    }

    /**
     * Any Store change redraws the rows, so the labels follow edits made elsewhere.
     */
    override fun onStoreChanged() { refresh() }

    override fun onRow(row: Row) {
        val ctx = requireContext()
        val s = Store.get(ctx)
        // A row that is not an ItemRow, or has an unknown id, yields no branch and does nothing.
        when ((row as? ItemRow)?.id) {
            "on" -> {
                // The flag is flipped before Alarm.schedule, because schedule reads alarmOn from
                // Store to decide between cancelling and setting.
                s.alarmOn = !s.alarmOn
                Alarm.schedule(ctx)
                refresh()
                main.say(if (s.alarmOn) "Alarm on, every day at ${Alarm.timeText(s.alarmMinutes)}." else "Alarm off.")
                // The exact-alarm prompt appears only when the alarm is being switched on.
                if (s.alarmOn) Dialogs.askExactAlarms(main)
            }
            "time" -> Dialogs.alarmTime(main) { refresh() }
            "station" -> Dialogs.alarmStation(main) { refresh() }
        }
    }
}
