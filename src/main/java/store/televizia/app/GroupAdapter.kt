/*
 * Shows group strings as clickable TextViews built in code: full-width rows when vertical,
 * wrap-content chips otherwise. submit replaces the list and the selected value, then redraws
 * every item. Binding shows Lang.group's text for each raw string, and a click hands the raw
 * string back through onClick.
 */
package store.televizia.app

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lista de categorías: en vertical como filas, en horizontal como fila de chips.
 */
class GroupAdapter(
    private val vertical: Boolean,          // true = filas verticales; false = chips
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<GroupAdapter.VH>() {
    private var items: List<String> = emptyList()
    private var selected: String = ""

    fun submit(list: List<String>, sel: String) { items = list; selected = sel; notifyDataSetChanged() }

    class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        /**
         * Padding and margins are dp values scaled by screen density; at density 2, 14 dp becomes
         * 28 px.
         */
        val d = parent.resources.displayMetrics.density
        val tv = TextView(parent.context).apply {
            setPadding((14 * d).toInt(), (8 * d).toInt(), (14 * d).toInt(), (8 * d).toInt())
            textSize = 15f; setTextColor(Color.WHITE)
            setBackgroundResource(if (vertical) R.drawable.item_bg else R.drawable.chip_bg)
            isFocusable = true; isClickable = true
            gravity = if (vertical) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
            layoutParams = if (vertical)
                ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, 0, 0, (4 * d).toInt()) }
            else ViewGroup.MarginLayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(0, 0, (8 * d).toInt(), 0) }
        }
        val vh = VH(tv)
        /**
         * The position is read at click time because the holder may have been rebound since
         * creation. Clicks are ignored while it is NO_POSITION, for example during a pending data
         * change.
         */
        tv.setOnClickListener { val q = vh.bindingAdapterPosition; if (q != RecyclerView.NO_POSITION) onClick(items[q]) }
        return vh
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val g = items[position]
        h.tv.text = Lang.group(g)
        // Matching compares raw strings, so duplicate entries equal to selected are all
        // highlighted.
        h.tv.isSelected = (g == selected)
    }
}
