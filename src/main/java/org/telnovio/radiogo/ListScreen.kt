package org.telnovio.radiogo

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Screen body shared by the station tabs — same recycler, player-aware rows,
 * and store / station list change wiring, so each subclass only decides WHAT
 * to show in [refresh].
 */
abstract class ListScreen : Fragment(R.layout.fragment_list), Titled,
    PlayerHub.Listener {

    protected lateinit var list: RecyclerView
    protected lateinit var empty: TextView
    protected lateinit var adapter: RowAdapter

    /** Last-seen player key; all rows are redrawn when it changes. */
    private var playingKey = ""

    /**
     * Kept in a field so the same instance goes to listen and unlisten. The isAdded check drops
     * calls that arrive once the fragment is detached.
     */
    private val storeChanged: () -> Unit = {
        if (isAdded) onStoreChanged()
    }

    private val listChanged: () -> Unit = {
        if (isAdded) refresh()
    }

    protected val main: MainActivity get() = requireActivity() as MainActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = view.findViewById(R.id.list)
        empty = view.findViewById(R.id.empty)
        list.layoutManager = LinearLayoutManager(requireContext())
        adapter = RowAdapter(::onRow, ::actionsOf)
        list.adapter = adapter
        refresh()
    }

    override fun onStart() {
        super.onStart()
        PlayerHub.addListener(this)
        Store.get(requireContext()).listen(storeChanged)
        StationList.listen(listChanged)
    }

    /**
     * Mirrors onStart, so updates arrive only while started.
     */
    override fun onStop() {
        PlayerHub.removeListener(this)
        Store.get(requireContext()).unlisten(storeChanged)
        StationList.unlisten(listChanged)
        super.onStop()
    }

    override fun onPlayerChanged() {
        // Key joins station URL and on-state, so a station change or a play/pause both alter it:
        // station "s1" playing gives "s1true", and no station stopped gives "false".
        val key = (PlayerHub.station?.url ?: "") + PlayerHub.isOn
        if (key != playingKey) {
            playingKey = key
            // Every row is redrawn because the previously playing row is not tracked.
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
    }

    /** Rebuilds the rows shown. */
    abstract fun refresh()

    /** Called when the store changed while this screen is added. */
    open fun onStoreChanged() {}

    /** Row body tapped. */
    abstract fun onRow(row: Row)

    /** "⋮" menu. By default station rows get the station actions, others none. */
    open fun actionsOf(row: Row): List<RowAction> =
        (row as? Row.StationRow)?.let { stationActions(requireContext(), it) { text -> main.say(text) } } ?: emptyList()

    /** Swap in rows + empty-state text in one call. */
    protected fun show(rows: List<Row>, emptyText: String = "") {
        adapter.rows = rows
        empty.text = emptyText
        // The placeholder shows only for an empty list with text, so the default "" keeps it
        // hidden.
        empty.visibility = if (rows.isEmpty() && emptyText.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Returns true when the station list is ready; otherwise shows the
     * loading/failed placeholder and, after a failure, starts a new load.
     */
    protected fun listReady(): Boolean = when (StationList.state) {
        StationList.State.READY -> true
        StationList.State.LOADING -> {
            show(emptyList(), getString(R.string.loading_list))
            false
        }
        // Each call while FAILED starts another load.
        StationList.State.FAILED -> {
            show(emptyList(), getString(R.string.no_list))
            StationList.load(requireActivity().application)
            false
        }
    }
}
