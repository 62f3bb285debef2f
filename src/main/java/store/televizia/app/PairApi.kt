/*
 * Runs the device pairing exchange over blocking HttpURLConnection requests with 15-second connect
 * and read timeouts. start asks the server for a pairing code. check is then called with that code
 * and reports success with a token, still pending, or an error. Both methods catch every
 * exception, including network failure, a non-JSON body or a missing field, and return a failed
 * result with a localized message instead of throwing.
 */
package store.televizia.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object PairApi {
    fun start(): PairStart = try {
        val j = getJson("https://tv-service.example/api/app.php?action=pair_start")
        // ok without a "code" field makes getString throw, which ends in the connection-error
        // message.
        if (j.optBoolean("ok")) PairStart(true, code = j.getString("code"))
        else PairStart(false, message = Lang.s(R.string.code_not_received))
    } catch (e: Exception) {
        PairStart(false, message = Lang.s(R.string.err_connection))
    }

    fun check(code: String): PairResult = try {
        val url = "https://tv-service.example/api/app.php?action=pair_check&code=" +
                URLEncoder.encode(code, "UTF-8")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 15000
        val status = conn.responseCode
        // On a non-2xx status the error body is read, so the server's JSON error codes still reach
        // pairError. A null stream gives "", and that fails JSON parsing and lands in the catch.
        val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        val j = JSONObject(text)
        when {
            j.optBoolean("ok") -> PairResult(PairState.OK, token = j.getString("token"), name = j.optString("name"))
            // PENDING is kept apart from ERROR so that an unfinished pairing is not reported as a
            // failure.
            j.optString("error") == "pending" -> PairResult(PairState.PENDING)
            else -> PairResult(PairState.ERROR, message = pairError(j.optString("error")))
        }
    } catch (e: Exception) {
        PairResult(PairState.ERROR, message = Lang.s(R.string.err_connection_short))
    }

    private fun getJson(url: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 15000
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        // A missing stream becomes "{}", so start sees ok as false and reports code_not_received.
        val s = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
        return JSONObject(s)
    }

    /**
     * Any unrecognised or empty error code maps to the generic login-failed text.
     */
    private fun pairError(code: String): String = when (code) {
        "no_active_package" -> Lang.s(R.string.err_no_package)
        "expired" -> Lang.s(R.string.err_expired)
        "used" -> Lang.s(R.string.err_used)
        "invalid_code" -> Lang.s(R.string.err_invalid_code)
        else -> Lang.s(R.string.err_login_failed)
    }
}
