package store.televizia.app

import android.content.Context
import android.view.KeyEvent
import androidx.annotation.StringRes

/** Remote/keyboard keys per player action. Stored per action as comma-separated key codes:
 *  absent = defaults, empty string = no keys. */
object KeyMap {
    private const val PREFS = "tv_keys"

    /** Order is the training order in KeysActivity. */
    enum class Act(@StringRes val label: Int) {
        NEXT_CH(R.string.act_next_ch), PREV_CH(R.string.act_prev_ch), LAST(R.string.act_last),
        NEXT_GROUP(R.string.act_next_group), PREV_GROUP(R.string.act_prev_group),
        GROUP_MENU(R.string.act_group_menu), PANEL(R.string.act_panel), GUIDE(R.string.act_guide),
        INFO(R.string.act_info), FAV(R.string.act_fav), HIDE(R.string.act_hide), PAUSE(R.string.act_pause),
        SEEK_BACK(R.string.act_seek_back), SEEK_FWD(R.string.act_seek_fwd), SUBS(R.string.act_subs),
        AUDIO(R.string.act_audio), ASPECT(R.string.act_aspect)
    }

    // Keys a common remote or keyboard has; no key sits in two actions.
    private val defaults: Map<Act, List<Int>> = mapOf(
        Act.NEXT_CH to listOf(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP),
        Act.PREV_CH to listOf(KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN),
        Act.LAST to listOf(KeyEvent.KEYCODE_LAST_CHANNEL, KeyEvent.KEYCODE_DEL),
        Act.NEXT_GROUP to listOf(KeyEvent.KEYCODE_PROG_GREEN),
        Act.PREV_GROUP to listOf(KeyEvent.KEYCODE_PROG_RED),
        Act.GROUP_MENU to listOf(KeyEvent.KEYCODE_MENU),
        Act.PANEL to listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER),
        Act.GUIDE to listOf(KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_G),
        Act.INFO to listOf(KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_I),
        Act.FAV to listOf(KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_F),
        Act.HIDE to listOf(KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_H),
        Act.PAUSE to listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_SPACE),
        Act.SEEK_BACK to listOf(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_DPAD_LEFT),
        Act.SEEK_FWD to listOf(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_DPAD_RIGHT),
        Act.SUBS to listOf(KeyEvent.KEYCODE_CAPTIONS, KeyEvent.KEYCODE_S),
        Act.AUDIO to listOf(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK, KeyEvent.KEYCODE_A),
        Act.ASPECT to listOf(KeyEvent.KEYCODE_TV_ZOOM_MODE, KeyEvent.KEYCODE_Z),
    )

    private val system = setOf(
        KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_POWER,
        KeyEvent.KEYCODE_MUTE, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_SLEEP,
        KeyEvent.KEYCODE_WAKEUP, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_SEARCH,
        KeyEvent.KEYCODE_ASSIST, KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_NOTIFICATION,
    )

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun store(ctx: Context, a: Act, keys: List<Int>) {
        prefs(ctx).edit().putString(a.name, keys.joinToString(",")).apply()
    }

    fun keysFor(ctx: Context, a: Act): List<Int> {
        val s = prefs(ctx).getString(a.name, null) ?: return defaults[a] ?: emptyList()
        return s.split(',').mapNotNull { it.trim().toIntOrNull() }
    }

    fun assign(ctx: Context, key: Int, a: Act) {
        // The key moves: every other action that had it (stored or by default) loses it.
        for (b in Act.values()) {
            if (b == a) continue
            val ks = keysFor(ctx, b)
            if (key in ks) store(ctx, b, ks - key)
        }
        val mine = keysFor(ctx, a)
        if (key !in mine) store(ctx, a, mine + key)
    }

    fun clearAction(ctx: Context, a: Act) = store(ctx, a, emptyList())

    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }

    fun customized(ctx: Context): Boolean = prefs(ctx).all.isNotEmpty()

    fun name(key: Int): String = KeyEvent.keyCodeToString(key).removePrefix("KEYCODE_")

    fun isSystem(key: Int): Boolean = key in system

    fun isDigit(key: Int): Boolean =
        key in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 || key in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9

    fun actionFor(ctx: Context, key: Int): Act? = Act.values().firstOrNull { key in keysFor(ctx, it) }
}
