/*
 * Keeps the login token, a name and a plan text in the private tv_session preferences. clear wipes
 * all three together, so the token and the plan go away as one.
 */
package store.televizia.app

import android.content.Context

/** აქტიური session (login-ის token). */
object Session {
    private const val PREFS = "tv_session"

    fun save(ctx: Context, token: String, name: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("token", token).putString("name", name).apply()
    }

    /**
     * Null until save runs, and again after clear.
     */
    fun token(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null)

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** გამოწერის (plan) ტექსტი, ინახება SharedPreferences-ში. */
    fun plan(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("plan", "") ?: ""
    /**
     * Stored apart from save, so setting the plan leaves the token untouched.
     */
    fun setPlan(ctx: Context, text: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("plan", text).apply()
    }
}
