/*
 * Persists player state: the playlist text as a file in filesDir, and the last URL, last group and
 * resize mode in the tv_state preferences. File errors are swallowed, so a failed save leaves the
 * previous file, and loadM3u then reads that file or null.
 */
package store.televizia.app

import android.content.Context
import java.io.File

object Store {
    private const val PREFS = "tv_state"
    private const val M3U = "playlist.m3u"

    /** M3U ჩაიწერება filesDir-ში; შეცდომა იგნორირდება. */
    fun saveM3u(ctx: Context, text: String) {
        try {
            File(ctx.filesDir, M3U).writeText(text)
        } catch (e: Exception) {
        }
    }

    /** შენახული M3U content (null თუ არ არის ან ცარიელია). */
    fun loadM3u(ctx: Context): String? = try {
        // An empty file counts as absent and gives null, the same as a missing file.
        File(ctx.filesDir, M3U).takeIf { it.exists() && it.length() > 0 }?.readText()
    } catch (e: Exception) {
        null
    }

    /** შლის M3U ფაილს და შენახულ მდგომარეობას. */
    fun clear(ctx: Context) {
        try {
            // A missing file only makes delete return false, and the preferences are still cleared
            // below.
            File(ctx.filesDir, M3U).delete()
        } catch (e: Exception) {
        }
        // This clears only tv_state, so Session's login data stays.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** ბოლო გახსნილი URL. */
    fun lastUrl(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last_url", null)

    fun setLastUrl(ctx: Context, url: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_url", url).apply()
    }

    /** ბოლო არჩეული ჯგუფი. */
    fun lastGroup(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last_group", null)

    fun setLastGroup(ctx: Context, g: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_group", g).apply()
    }

    /** პლეერის resize რეჟიმი. */
    fun resizeMode(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("resize", 0)

    /**
     * resizeMode returns 0 until this is called, and again after clear. What each value means is
     * left to callers.
     */
    fun setResizeMode(ctx: Context, v: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("resize", v).apply()
    }
}
