package org.telnovio.radiogo

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText

/** Search — stations whose name, country, genres or place hold every typed word; a tap plays. */
class SearchFragment : Fragment(R.layout.fragment_search), Titled, PlayerHub.Listener {

    override val title get() = getString(R.string.tab_search)

    private lateinit var text: TextInputEditText
    private lateinit var count: TextView
    private lateinit var adapter: RowAdapter

    /** Last-seen player key, as in ListScreen: the rows are redrawn only when it changes. */
    private var playingKey = ""

    /** Searches again once the station list is ready (or failed). */
    private val listChanged: () -> Unit = {
        if (isAdded) search()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        text = view.findViewById(R.id.search_text)
        count = view.findViewById(R.id.search_count)
        adapter = RowAdapter({ row ->
            if (row is Row.StationRow) PlayerHub.play(requireContext(), row.station)
        }) { row ->
            (row as? Row.StationRow)?.let {
                stationActions(requireContext(), it) { t -> (requireActivity() as MainActivityBase).say(t) }
            } ?: emptyList()
        }
        val results = view.findViewById<RecyclerView>(R.id.results)
        results.layoutManager = LinearLayoutManager(requireContext())
        results.adapter = adapter
        text.doAfterTextChanged { search() }
        // The keyboard's search key (or Enter) searches too.
        text.setOnEditorActionListener { _, _, _ -> search(); true }
        search()
    }

    override fun onStart() {
        super.onStart()
        PlayerHub.addListener(this)
        StationList.listen(listChanged)
    }

    override fun onStop() {
        PlayerHub.removeListener(this)
        StationList.unlisten(listChanged)
        super.onStop()
    }

    override fun onPlayerChanged() {
        val key = (PlayerHub.station?.url ?: "") + PlayerHub.isOn
        if (key != playingKey) {
            playingKey = key
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
    }

    private fun search() {
        val words = text.text.toString().trim()
        // While the list loads or after it failed, the count line says so, as ListScreen does.
        when (StationList.state) {
            StationList.State.READY -> {}
            StationList.State.LOADING -> { show(emptyList(), getString(R.string.loading_list)); return }
            StationList.State.FAILED -> {
                show(emptyList(), getString(R.string.no_list))
                StationList.load(requireActivity().application)
                return
            }
        }
        if (words.isEmpty()) { show(emptyList(), ""); return }
        // Queries run in order, so the answer to the last words typed is the one left showing.
        StationList.query({ Catalog.search(words) }) { stations ->
            if (!isAdded) return@query
            show(stations, when (stations.size) {
                0 -> "No stations found"
                1 -> "1 station found"
                else -> "${stations.size} stations found"
            })
        }
    }

    private fun show(stations: List<Station>, line: String) {
        adapter.rows = stations.map { Row.StationRow(it) }
        count.text = line
    }
}
