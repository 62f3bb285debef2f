/*
 * Talks to the portal over HttpURLConnection. Login posts form-encoded credentials and reads a
 * JSON reply, while playlist and planText put the returned token in the URL query. Each call
 * blocks the calling thread and turns any exception into a failed result or null instead of
 * throwing. All three read replies through readAll, which picks the success or error stream by
 * status code, and all user-facing text comes from Lang.
 */
package store.televizia.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// Token-based access: login over POST returns a token, which is then used
// to fetch the playlist and the plan text.
object Api {

    /**
     * On failure, message holds localized text and token stays null.
     */
    class LoginResult(val ok: Boolean, val message: String, val token: String? = null, val name: String = "")
    class PlaylistResult(val ok: Boolean, val message: String, val body: String = "", val denied: Boolean = false)

    fun login(email: String, password: String): LoginResult {
        return try {
            val data = "email=" + URLEncoder.encode(email, "UTF-8") +
                    "&password=" + URLEncoder.encode(password, "UTF-8")
            val conn = URL("https://tv-portal.example/api/app.php?action=login").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(data.toByteArray()) }
            // On a non-2xx status the error body is still parsed, so a JSON error code there
            // reaches loginError.
            val j = JSONObject(readAll(conn))
            if (j.optBoolean("ok")) {
                // A missing token makes getString throw, and the catch below reports that as a
                // connection error.
                LoginResult(true, "", j.getString("token"), j.optString("name"))
            } else {
                LoginResult(false, loginError(j.optString("error")))
            }
        } catch (e: Exception) {
            LoginResult(false, Lang.s(R.string.err_connection))
        }
    }

    fun playlist(token: String): PlaylistResult {
        return try {
            val url = "https://tv-portal.example/playlist/m3u.php?token=" + URLEncoder.encode(token, "UTF-8")
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            // Reading the body first makes the request, so the responseCode checks below reuse
            // that status.
            val body = readAll(conn)
            when {
                conn.responseCode in 200..299 -> PlaylistResult(true, "", body)
                // Only these statuses set denied. The server body becomes the message, or a blank
                // body falls back to the inactive-package text. Any other non-2xx status is a
                // connection error.
                conn.responseCode in listOf(400, 401, 403, 404, 409, 410) ->
                    PlaylistResult(false, body.ifBlank { Lang.s(R.string.pkg_inactive) }, denied = true)
                else -> PlaylistResult(false, Lang.s(R.string.err_connection))
            }
        } catch (e: Exception) {
            PlaylistResult(false, Lang.s(R.string.err_connection))
        }
    }

    fun planText(token: String): String? {
        return try {
            val conn = URL("https://tv-portal.example/api/app.php?action=info&token=" +
                    URLEncoder.encode(token, "UTF-8")).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val j = JSONObject(readAll(conn))
            // A reply with ok but no packages and no trial gives an empty string, not null.
            if (!j.optBoolean("ok")) return null
            val lines = ArrayList<String>()
            val pk = j.optJSONArray("packages")
            if (pk != null) for (i in 0 until pk.length()) {
                val o = pk.getJSONObject(i)
                lines.add("📦 " + o.optString("name") + " · " + untilText(o.optString("expires_at")))
            }
            j.optJSONObject("trial")?.let {
                lines.add("🎁 " + Lang.s(R.string.trial_24) + " · " + untilText(it.optString("expires_at")))
            }
            lines.joinToString("\n")
        } catch (e: Exception) {
            null
        }
    }

    private fun untilText(raw: String): String {
        // The first year-month-day hour:minute match is rewritten as day.month.year hour:minute
        // after the valid-until label, and seconds are dropped. With no match, the raw text is
        // returned unchanged.
        val m = Regex("(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}:\\d{2})").find(raw) ?: return raw
        return Lang.s(R.string.valid_until) + " " +
                m.groupValues[3] + "." + m.groupValues[2] + "." + m.groupValues[1] + " " + m.groupValues[4]
    }

    private fun readAll(conn: HttpURLConnection): String {
        // errorStream can be null, which readAll turns into an empty body.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return stream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    // Maps the API's error codes to localized messages; unknown codes fall
    // back to a generic failure.
    private fun loginError(code: String): String = when (code) {
        "no_active_package" -> Lang.s(R.string.err_no_package)
        "bad_credentials" -> Lang.s(R.string.err_bad_credentials)
        "no_token" -> Lang.s(R.string.err_no_token)
        else -> Lang.s(R.string.err_login_failed)
    }
}
