/*
 * Keeps the selected UI language code in memory and in shared preferences, and serves strings
 * localized to it. init must run before set, s or f, because those use the lateinit application
 * context. A locale-wrapped context is built lazily and cached until init or set clears it.
 */
package store.televizia.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** App UI language; switches the interface strings. */
object Lang {
    /**
     * codes and names are parallel by index.
     */
    val codes = arrayOf("ka", "ru", "en")
    val names = arrayOf("ქართული", "Русский", "English")
    private const val PREFS = "tv_lang"

    @Volatile private var code: String = "ka"
    private lateinit var app: Context
    @Volatile private var cached: Context? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
        code = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("code", "ka") ?: "ka"
        // A stored code outside codes falls back to ka.
        if (code !in codes) code = "ka"
        cached = null
    }

    fun set(c: String) {
        // An unknown code is ignored and nothing is saved.
        if (c !in codes) return
        code = c
        cached = null
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("code", c).apply()
    }

    fun current() = code

    /** Context configured with the selected language's locale. */
    fun wrap(base: Context): Context {
        // A copy of the configuration is changed, so base's own configuration is left as it is.
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(Locale.forLanguageTag(code))
        return base.createConfigurationContext(cfg)
    }

    /**
     * The wrapped application context is reused for all lookups until the language changes.
     */
    private fun ctx(): Context = cached ?: wrap(app).also { cached = it }

    /** String from the selected language. */
    fun s(id: Int): String = ctx().getString(id)
    /**
     * Formats the resource string with args in the selected language.
     */
    fun f(id: Int, vararg args: Any): String = ctx().getString(id, *args)

    // Internal group keys.
    const val ALL = "ყველა"
    const val OTHER = "სხვა"
    /**
     * Marks the favorites group.
     */
    const val FAV = "__fav__"

    /** Display label for a group key. */
    fun group(g: String): String = when (g) {
        ALL -> s(R.string.all)
        OTHER -> s(R.string.other)
        FAV -> "★ ფავორიტები"
        else -> g
    }
}
