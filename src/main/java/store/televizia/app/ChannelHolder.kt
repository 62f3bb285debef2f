package store.televizia.app

import android.content.Context

object ChannelHolder {
    var all: List<Channel> = emptyList()   // სრული სია
    var list: List<Channel> = emptyList()  // მიმდინარე ჯგუფის არხები
    var group: String = Lang.ALL
    private var current: Channel? = null
    /** ბოლო ცნობილი პოზიცია `list`-ში. */
    @Volatile private var pos: Int = -1

    @Volatile var epgStarted: Boolean = false

    fun setCurrent(c: Channel?) { current = c }
    fun getCurrent(): Channel? = current

    /** `ChannelHolder.list`-ზე მანიპულაციის შემდეგ ხელახლა სწორი პოზიცია. */
    fun markPos(p: Int) { pos = p }

    /** `current`-ის პოზიცია `list`-ში (`-1`, თუ ვერ მოიძებნა). */
    val exactIndex: Int
        get() {
            val cur = current ?: return -1
            val l = list
            if (l.isEmpty()) return -1
            // დამახსოვრებული პოზიცია, თუ იქ ისევ იგივე არხია.
            if (pos in 0 until l.size && l[pos].url == cur.url && l[pos].name == cur.name) return pos
            // თანდათან უფრო ფართო შედარებები.
            var found = l.indexOfFirst { it === cur }
            if (found < 0) found = l.indexOfFirst { it.url == cur.url && it.name == cur.name }
            if (found < 0 && cur.epgId.isNotBlank()) found = l.indexOfFirst { it.epgId == cur.epgId && it.name == cur.name }
            if (found < 0) found = l.indexOfFirst { it.name == cur.name && it.group == cur.group }
            if (found < 0) found = l.indexOfFirst { it.url == cur.url }
            if (found < 0) found = l.indexOfFirst { it.name == cur.name }
            // A miss leaves `pos` unchanged.
            if (found >= 0) pos = found
            return found
        }

    /** ზუსტი პოზიცია, ან ბოლო ცნობილი `pos`, თუ ის `list`-ის ფარგლებშია. */
    val index: Int
        get() {
            val exact = exactIndex
            if (exact >= 0) return exact
            // Falls back to the last position whenever it is in range, even if another channel now
            // sits there.
            return if (pos in 0 until list.size) pos else -1
        }

    fun lastPos(): Int = pos

    /** `cur`-ის ექვივალენტური არხი `l`-ში, ან `null`. */
    fun equivalentIn(cur: Channel, l: List<Channel>): Channel? =
        l.firstOrNull { it.url == cur.url && it.name == cur.name }
            ?: (if (cur.epgId.isNotBlank()) l.firstOrNull { it.epgId == cur.epgId && it.name == cur.name } else null)
            ?: l.firstOrNull { it.name == cur.name && it.group == cur.group }
            ?: l.firstOrNull { it.name == cur.name }

    /** Group keys: all, favourites (when any is visible), then each group of the visible channels. */
    fun groups(ctx: Context): List<String> {
        val vis = channelsOf(ctx, Lang.ALL)
        val keys = arrayListOf(Lang.ALL)
        if (vis.any { UserLists.isFav(ctx, it) }) keys.add(Lang.FAV)
        vis.map { it.group }.distinct().filter { it !in keys }.forEach { keys.add(it) }
        return keys
    }

    /** The channels of group [g] in `all`; hidden ones stay out. */
    fun channelsOf(ctx: Context, g: String): List<Channel> {
        val vis = all.filter { !UserLists.isHidden(ctx, it) }
        return when (g) {
            Lang.ALL -> vis
            Lang.FAV -> vis.filter { UserLists.isFav(ctx, it) }
            else -> vis.filter { it.group == g }
        }
    }

    fun reset() {
        all = emptyList(); list = emptyList(); group = Lang.ALL
        current = null; epgStarted = false; pos = -1
    }
}
