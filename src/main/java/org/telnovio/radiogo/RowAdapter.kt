package org.telnovio.radiogo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * One list, one adapter. Group headers are rows like everything else.
 */
class RowAdapter(
    private val onClick: (Row) -> Unit,
    private val actionsOf: (Row) -> List<RowAction> = { emptyList() },
) : RecyclerView.Adapter<RowAdapter.Holder>() {

    // Each assignment diffs the old list against the new one and sends fine-grained updates, so
    // rows animate instead of the whole list redrawing. Identity comes from key(); content comes
    // from equals().
    var rows: List<Row> = emptyList()
        set(v) {
            val old = field
            field = v
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = old.size
                override fun getNewListSize() = v.size
                // Same key means same row, so a changed name or count shows as a content change
                // rather than a remove plus insert.
                override fun areItemsTheSame(o: Int, n: Int) = key(old[o]) == key(v[n])
                override fun areContentsTheSame(o: Int, n: Int) = old[o] == v[n]
            }).dispatchUpdatesTo(this)
        }

    // The s/g/i prefixes keep a station URL, a group key and an item id from ever matching each
    // other. A group's key leaves out its name and count, so two groups with the same kind, code,
    // province and city count as one row.
    private fun key(r: Row): String = when (r) {
        is Row.StationRow -> "s${r.station.url}"
        is Row.GroupRow -> "g${r.group.kind}|${r.group.code}|${r.group.province}|${r.group.city}"
        is Row.ItemRow -> "i${r.id}"
    }

    override fun getItemCount() = rows.size

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.icon)
        val title: TextView = v.findViewById(R.id.title)
        val subtitle: TextView = v.findViewById(R.id.subtitle)
        val endIcon: ImageView = v.findViewById(R.id.end_icon)
        val toggle: MaterialSwitch = v.findViewById(R.id.toggle)
        /** Action IDs of the last bind, so rebinds remove the right ones rather than accumulating */
        val actionIds: MutableList<Int> = mutableListOf()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val row = rows[position]
        val itemView = h.itemView
        // Recycled holders carry state — clear every optional slot, always
        h.icon.isGone = true
        h.endIcon.isGone = true
        h.toggle.isGone = true

        val label: String = when (row) {
            is Row.StationRow -> {
                // The badge is decided at bind time, so a change in playback shows only after this
                // row is rebound.
                val playing = row.station.sameAs(PlayerHub.station) && PlayerHub.isOn
                h.title.text = row.station.name
                // Country and genres, whichever of them are present
                setSubtitle(h, listOf(row.station.country, row.station.genres)
                    .filter { it.isNotEmpty() }.joinToString(" · "))
                if (playing) {
                    h.icon.setImageResource(R.drawable.ic_equalizer)
                    h.icon.isVisible = true
                }
                // Say what the badge already shows
                row.station.label + if (playing) ", playing now" else ""
            }
            is Row.GroupRow -> {
                h.title.text = row.group.name
                setSubtitle(h, row.group.detail)
                h.endIcon.setImageResource(R.drawable.ic_chevron_right)
                h.endIcon.isVisible = true
                row.group.label
            }
            is Row.ItemRow -> {
                h.title.text = row.title
                setSubtitle(h, row.subtitle)
                if (row.icon != 0) {
                    h.icon.setImageResource(row.icon)
                    h.icon.isVisible = true
                }
                if (row.toggle != null) {
                    h.toggle.isChecked = row.toggle
                    h.toggle.isVisible = true
                }
                if (row.opens) {
                    h.endIcon.setImageResource(R.drawable.ic_chevron_right)
                    h.endIcon.isVisible = true
                }
                // Announce the subtitle too: a screenreader saying only the
                // title hides what the subtitle was saying
                row.title + if (row.subtitle.isNotEmpty()) ", ${row.subtitle}" else ""
            }
        }
        // A toggle row's on/off lives in the Switch and nowhere else — an
        // app TextView is plain text to TalkBack, so a sighted user can see
        // the difference and a blind one cannot
        if (row is Row.ItemRow && row.toggle != null) {
            // TalkBack reads "on" or "off" after the label, which the Switch role alone does not
            // supply on this row.
            ViewCompat.setStateDescription(itemView, if (row.toggle) "on" else "off")
            ViewCompat.setAccessibilityDelegate(itemView, SwitchRole)
        } else {
            // A recycled holder may have been a toggle row, so its state and role must be cleared
            // here.
            ViewCompat.setStateDescription(itemView, null)
            ViewCompat.setAccessibilityDelegate(itemView, null)
        }
        itemView.contentDescription = label
        itemView.setOnClickListener { onClick(row) }

        // Offer the actions as AccessibilityActions too: without them a
        // screen-reader user cannot reach the actions at all
        for (id in h.actionIds) ViewCompat.removeAccessibilityAction(itemView, id)
        // The ids from the previous bind are removed above; the list must be emptied before this
        // bind's ids are recorded.
        h.actionIds.clear()
        val actions = actionsOf(row)
        for (a in actions) {
            val id = ViewCompat.addAccessibilityAction(itemView, a.label) { _, _ -> a.run(); true }
            h.actionIds.add(id)
        }
        // Without actions, the listener and long-clickable flag left by an earlier bind are
        // cleared. The early return also skips relabelling the long-click action.
        if (actions.isEmpty()) {
            itemView.setOnLongClickListener(null)
            itemView.isLongClickable = false
            return
        }
        itemView.setOnLongClickListener { v ->
            PopupMenu(v.context, v).run {
                // Each item's id is its index in actions, which the click handler below uses to
                // look it up. Both use the list captured in this bind.
                for ((i, a) in actions.withIndex()) menu.add(0, i, i, a.label)
                setOnMenuItemClickListener { item -> actions[item.itemId].run(); true }
                show()
            }
            true
        }
        // We own this label on rows that carry actions
        ViewCompat.replaceAccessibilityAction(
            itemView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
            itemView.context.getString(R.string.more_options),
            null,
        )
    }

    private fun setSubtitle(h: Holder, text: String) {
        h.subtitle.text = text
        // Empty text hides the subtitle view instead of showing it blank.
        h.subtitle.isGone = text.isEmpty()
    }

    /** Without this TalkBack announces a toggle row as a button instead of with its on/off state */
    private object SwitchRole : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat,
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Reporting the Switch class makes TalkBack treat the row as a switch.
            info.className = "android.widget.Switch"
        }
    }
}
