/*
 * Keeps favourite and hidden channel names in two string sets in one preferences file. Each set is
 * loaded on first use, cached in memory, and written back whole after each change. Channels that
 * share a name share their state.
 */
package store.televizia.app

import android.content.Context

/** Personal channel lists, persisted as SharedPreferences string sets:
 *  favourites and hidden channels, keyed by channel name. */
object UserLists {
    private const val PREFS = "user_lists"
    private var favs: MutableSet<String>? = null
    private var hid: MutableSet<String>? = null

    /**
     * The set returned by getStringSet must not be modified in place, so it is copied into a new
     * mutable set.
     */
    private fun load(ctx: Context, key: String): MutableSet<String> =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(key, emptySet())!!.toMutableSet()

    private fun save(ctx: Context, key: String, v: Set<String>) {
        // A HashSet copy stores a snapshot that is separate from the cached set, which keeps
        // changing.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(key, HashSet(v)).apply()
    }

    /**
     * Once loaded, the cached set is used and the preferences are not read again.
     */
    private fun favSet(ctx: Context): MutableSet<String> = (favs ?: load(ctx, "fav").also { favs = it })
    private fun hidSet(ctx: Context): MutableSet<String> = (hid ?: load(ctx, "hidden").also { hid = it })

    fun key(ch: Channel): String = ch.name

    fun isFav(ctx: Context, ch: Channel): Boolean = key(ch) in favSet(ctx)
    fun isHidden(ctx: Context, ch: Channel): Boolean = key(ch) in hidSet(ctx)
    fun hiddenCount(ctx: Context): Int = hidSet(ctx).size

    fun toggleFav(ctx: Context, ch: Channel): Boolean {
        val s = favSet(ctx)
        // add returns false if the name is already present, so the same call removes it: the first
        // toggle returns true, the second false.
        val added = s.add(key(ch))
        if (!added) s.remove(key(ch))
        save(ctx, "fav", s); return added   // -> true = now favourite
    }

    fun hide(ctx: Context, ch: Channel) {
        val s = hidSet(ctx); s.add(key(ch)); save(ctx, "hidden", s)
        val f = favSet(ctx); if (f.remove(key(ch))) save(ctx, "fav", f)   // hiding removes from favourites
    }

    fun unhideAll(ctx: Context) { hidSet(ctx).clear(); save(ctx, "hidden", emptySet()) }
}
