/*
 * Shows channels in a RecyclerView, with each row's number, name (starred for favourites), logo,
 * EPG now/next lines with a progress bar, and a selection highlight. submit swaps the whole list
 * and redraws every row, while select and refresh send the SEL or EPG payload, so rows take the
 * partial bind path and skip the logo. Click listeners are set once per holder and look up the
 * row's channel from its adapter position at click time.
 */
package store.televizia.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import store.televizia.app.databinding.ItemChannelBinding

/**
 * არხთა სია.
 * payloads: თუ მხოლოდ `SEL`/`EPG` იცვლება, ხელახლა იწერება EPG/ფოკუსი, მაგრამ ლოგო არ იტვირთება.
 */
class ChannelAdapter(
    private val onClick: (Channel, Int) -> Unit,
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    /**
     * Long-press handler, assigned after construction; until then long presses are consumed and do
     * nothing.
     */
    var onLong: (Channel) -> Unit = {}
    private var items: List<Channel> = emptyList()
    /**
     * The highlight is matched by URL, so every row whose url equals this one is drawn selected.
     */
    private var selectedUrl: String? = null

    /** სია შეცვლილია — ხელახლა ხატავს ყველაფერს. */
    fun submit(list: List<Channel>) {
        items = list
        // A full redraw also reapplies the highlight, because selectedUrl survives a list swap.
        notifyDataSetChanged()
    }

    /** მხოლოდ "SEL" payload — ფოკუსის განახლება, ლოგოს გარეშე. */
    fun select(url: String) {
        if (url == selectedUrl) return
        // Found before selectedUrl changes, or it would point at the new row. Example: "a" at row
        // 2, select("b") at row 5, so rows 2 and 5 each get SEL.
        val old = items.indexOfFirst { it.url == selectedUrl }
        selectedUrl = url
        val new = items.indexOfFirst { it.url == url }
        // -1 means the channel is not in the current list, so there is no row to update.
        if (old >= 0) notifyItemChanged(old, SEL)
        if (new >= 0) notifyItemChanged(new, SEL)
    }

    /** ყველა სტრიქონზე მხოლოდ "EPG" payload (ლოგოს გარეშე). */
    fun refresh() {
        // Example: with 10 rows, rows 0 to 9 are rebound with EPG.
        if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size, EPG)
    }

    class VH(val b: ItemChannelBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val vh = VH(b)
        vh.b.root.setOnClickListener {
            val p = vh.bindingAdapterPosition
            // NO_POSITION while the holder is being removed or awaits layout; the click is
            // dropped.
            if (p != RecyclerView.NO_POSITION) onClick(items[p], p)
        }
        vh.b.root.setOnLongClickListener {
            val p = vh.bindingAdapterPosition
            // Returning false leaves the event unconsumed when there is no position.
            if (p != RecyclerView.NO_POSITION) { onLong(items[p]); true } else false
        }
        return vh
    }

    override fun getItemCount() = items.size

    /** მხოლოდ ფოკუსი + EPG, ლოგოს გარეშე. */
    override fun onBindViewHolder(h: VH, position: Int, payloads: MutableList<Any>) {
        // RecyclerView merges pending payloads, so SEL alone only resets isSelected; the name,
        // number and logo stay as they were.
        if (payloads.isNotEmpty()) {
            val ch = items[position]
            h.b.root.isSelected = (ch.url == selectedUrl)
            if (payloads.contains(EPG)) bindEpg(h, ch)
            return
        }
        // An empty payload list falls through to the full bind below.
        super.onBindViewHolder(h, position, payloads)
    }

    /** EPG ნიშანი + პროგრესის ბარი (ახლა/შემდეგი). გამოიძახება სრული ხატვისა და `EPG` payload-ისას. */
    private fun bindEpg(h: VH, ch: Channel) {
        val now = Epg.now(ch)
        // Both branches set every view's visibility, because recycled holders keep the previous
        // channel's state.
        h.b.epgBadge.visibility = if (now != null) View.VISIBLE else View.GONE
        // ▸: მხოლოდ ტელევიზორზე, როცა მიმდინარე პროგრამა ცნობილია.
        h.b.epgArrow.visibility = if (now != null && Device.tv(h.b.root.context)) View.VISIBLE else View.GONE
        if (now != null) {
            h.b.now.text = Ui.timeOf(now.start) + "  " + now.title
            h.b.now.visibility = View.VISIBLE
            val p = Ui.progressOf(now)
            h.b.prog.progress = p
            h.b.prog.visibility = View.VISIBLE
            val next = Epg.next(ch)
            if (next != null) {
                h.b.next.text = "▸ " + Ui.timeOf(next.start) + "  " + next.title
                h.b.next.visibility = View.VISIBLE
            } else h.b.next.visibility = View.GONE
        } else {
            h.b.now.visibility = View.GONE
            h.b.next.visibility = View.GONE
            h.b.prog.visibility = View.GONE
        }
    }

    /** სრული ხატვა: EPG (ნიშანი+ბარი) + ლოგო + ფოკუსი. */
    override fun onBindViewHolder(h: VH, position: Int) {
        val ch = items[position]
        // The number is the position in the current list, so it restarts at 1 for each group
        // passed to submit.
        h.b.num.text = (position + 1).toString()
        // The star is drawn only on a full bind, so a favourite change appears only after submit
        // or a full rebind.
        h.b.name.text = if (UserLists.isFav(h.b.root.context, ch)) "★ " + ch.name else ch.name
        bindEpg(h, ch)
        ImageLoader.show(ch.logo, h.b.logo, ch.name)
        h.b.root.isSelected = (ch.url == selectedUrl)
    }

    private companion object {
        const val SEL = "sel"
        const val EPG = "epg"
    }
}
