/*
 * RecyclerView adapter for an EPG programme list that styles each row against the current clock as
 * live, finished or upcoming. submit replaces the whole list and redraws every row. liveIndex
 * picks the row that matches the present time. The optional onClick makes rows clickable. The
 * optional canPlay marks finished programmes that can be played. Because status is worked out at
 * bind time, a row only changes appearance when it is bound again.
 */
package store.televizia.app

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import store.televizia.app.databinding.ItemProgramBinding

class ProgramAdapter(
    private val onClick: ((Program) -> Unit)? = null,
    private val canPlay: ((Program) -> Boolean)? = null,
) : RecyclerView.Adapter<ProgramAdapter.VH>() {

    /**
     * The click listener looks entries up here by adapter position, so the list must match what is
     * displayed.
     */
    private var items: List<Program> = emptyList()

    fun submit(list: List<Program>) {
        items = list
        notifyDataSetChanged()
    }

    /** ეთერში მიმდინარე პროგრამის ინდექსი (არ არსებობისას — მომდევნო) */
    fun liveIndex(): Int {
        val t = System.currentTimeMillis()
        val i = items.indexOfFirst { t in it.start until it.stop }
        // With programmes 10:00–11:00 and 11:00–12:00, a time of 11:30 gives 1, and a time in a
        // gap gives the next programme. If every programme has ended, or the list is empty, the -1
        // is raised to 0.
        return if (i >= 0) i else items.indexOfFirst { it.start > t }.coerceAtLeast(0)
    }

    class VH(val b: ItemProgramBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemProgramBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val vh = VH(b)
        /**
         * Without onClick, no listener is attached and focus settings are left to the layout.
         */
        if (onClick != null) {
            b.root.isClickable = true
            b.root.isFocusable = true
            b.root.setOnClickListener {
                // The position is read at click time, and clicks while the holder has no position
                // are ignored.
                val pos = vh.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onClick(items[pos])
            }
        }
        return vh
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val p = items[position]
        val now = System.currentTimeMillis()
        // stop is exclusive, so a programme ending at 12:00 is finished, not live, at 12:00.
        val live = now in p.start until p.stop
        val ago = now >= p.stop
        h.b.pTime.text = Ui.timeOf(p.start)
        // დასრულებული პროგრამა, რომლის ჩართვაც შესაძლებელია, ჩანაწერის ნიშნით
        h.b.pTitle.text = if (ago && canPlay?.invoke(p) == true) "📼 " + p.title else p.title
        // Every visual property is set in both branches because recycled holders keep the previous
        // row's styling.
        h.b.pBadge.visibility = if (live) View.VISIBLE else View.GONE
        h.b.root.setBackgroundResource(if (live) R.drawable.program_live_bg else R.drawable.item_bg)
        h.b.root.alpha = if (ago) 0.55f else 1f
        h.b.pTime.setTextColor(if (live) Color.WHITE else 0xFF9AA3C2.toInt())
        h.b.pTitle.setTypeface(null, if (live) Typeface.BOLD else Typeface.NORMAL)
    }
}
