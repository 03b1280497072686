package org.telnovio.radiogo

import android.content.Intent
import org.telnovio.radiogo.Row.ItemRow

// Settings — the alarm, favorites sync, starting the last station, and the
// server's forms, updates, help and about. Each row id leads to its screen or dialog.
class SettingsFragment : ListScreen() {
    override val title get() = getString(R.string.tab_settings)

    override fun refresh() {
        val s = Store.get(requireContext())
        show(listOf(
            ItemRow("alarm", "Alarm",
                if (s.alarmOn) "Every day at ${Alarm.timeText(s.alarmMinutes)}" else "Off",
                R.drawable.ic_alarm, opens = true),
            ItemRow("sync", "Sync favorites", icon = R.drawable.ic_sync),
            ItemRow("start_last", "Start the last station when Radio Go opens", toggle = s.getStartLastOnOpen()),
            ItemRow("news", "News", icon = R.drawable.ic_campaign),
            ItemRow("request", "Request a station", icon = R.drawable.ic_add),
            ItemRow("donate", "Donate", icon = R.drawable.ic_favorite_border),
            ItemRow("update", "Check for updates", "Version 1.2.0"),
            ItemRow("help", getString(R.string.how_to_use), opens = true),
            ItemRow("about", "About", icon = R.drawable.logo),
        ))
    }

    override fun onRow(row: Row) {
        // These ids must match the ones given in refresh.
        when ((row as? ItemRow)?.id) {
            "alarm" -> main.open(AlarmFragment())
            "sync" -> Sync.dialog(main)
            "start_last" -> {
                val s = Store.get(requireContext())
                s.setStartLastOnOpen(!s.getStartLastOnOpen())
                refresh()
            }
            "news" -> OnlineDialogs.news(main, true)
            "request" -> OnlineDialogs.request(main)
            "donate" -> OnlineDialogs.donate(main)
            "update" -> Dialogs.checkForUpdates(main, false)
            "help" -> startActivity(Intent(requireContext(), HelpActivity::class.java))
            "about" -> Dialogs.about(main)
        }
    }
}
