/*
 * Keeps the app config as one JSONObject in memory, cached as a string in SharedPreferences, and
 * reads typed values from it by dot-separated path with a default. init loads the cache. fetch
 * calls adminGet, a blocking HTTP GET, and on success stores the returned config in memory and in
 * the cache. adminCheck and adminSet POST a JSON body carrying the key. All three requests go
 * through read and parse into a Result, and any exception becomes a failed Result. Getters return
 * their defaults until init or store has set json.
 */
package store.televizia.app

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Remote config: JSON ქეშირდება SharedPreferences-ში, მნიშვნელობები იკითხება dot-path-ით.
 *
 * init(ctx) ტვირთავს ქეშიდან.
 * fetch(ctx) — GET სერვერიდან, წარმატებისას ქეშირდება SharedPreferences-ში.
 */
object RemoteConfig {

    private const val PREFS = "tv_remote"
    private const val ENDPOINT = "https://media.example/api/app_config.php"

    /** მიმდინარე config. */
    @Volatile var json: JSONObject = JSONObject()
        /**
         * Only init and store replace it, always with a whole new object, so readers on other
         * threads see either the old config or the new one.
         */
        private set

    /** ქეშიდან ჩატვირთვა; დაზიანებული ქეშის შემთხვევაში ცარიელი JSON. */
    fun init(ctx: Context) {
        val t = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("json", null)
        json = try {
            // A missing cache (null) or an unparseable string gives an empty object, so every
            // getter returns its default.
            t?.let { JSONObject(it) } ?: JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /** Dot-path: "overlay.qr_on" → (overlay ობიექტი, "qr_on"). */
    private fun node(path: String): Pair<JSONObject?, String> {
        // For "overlay.qr_on" the parts are [overlay, qr_on]; the loop steps into overlay and the
        // result is (overlay object, "qr_on"). A path without dots returns the root. A missing or
        // non-object step makes cur null for the rest of the walk.
        val parts = path.split('.')
        var cur: JSONObject? = json
        for (i in 0 until parts.size - 1) {
            cur = cur?.optJSONObject(parts[i])
        }
        return Pair(cur, parts.last())
    }

    fun s(path: String, def: String = ""): String {
        val (cur, key) = node(path)
        // A missing key or an explicit JSON null returns def instead of a converted value.
        if (cur == null || !cur.has(key) || cur.isNull(key)) return def
        return cur.optString(key, def)
    }

    fun b(path: String, def: Boolean): Boolean {
        val (cur, key) = node(path)
        if (cur == null || !cur.has(key) || cur.isNull(key)) return def
        // A value org.json cannot read as a boolean yields def.
        return cur.optBoolean(key, def)
    }

    fun i(path: String, def: Int): Int {
        val (cur, key) = node(path)
        if (cur == null || !cur.has(key) || cur.isNull(key)) return def
        // org.json converts other numbers and numeric strings, and a value it cannot convert
        // yields def.
        return cur.optInt(key, def)
    }

    /** urls.epg; ცარიელი სტრიქონი, თუ არ არის მითითებული. */
    fun epgUrl(): String = s("urls.epg").takeIf { it.isNotBlank() } ?: ""

    /** ჩაწერს JSON-ს მეხსიერებაში და ქეშში. */
    fun store(ctx: Context, cfg: JSONObject) {
        // Memory is updated first. apply() writes the preferences in the background.
        json = cfg
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("json", cfg.toString()).apply()
    }

    /** ბლოკავს ნაკადს ქსელური მოთხოვნისთვის. */
    fun fetch(ctx: Context): Boolean {
        // This does blocking network I/O, so it must run off Android's main thread.
        val r = adminGet()
        val cfg = r.config ?: return false
        // A failed response has a null config and already returned on the line above. This check
        // rejects an ok flag set without success, and an ok response with no config object also
        // gives false at the line above.
        if (!r.ok) return false
        store(ctx, cfg)
        return true
    }

    /** action=get — მიმდინარე config სერვერიდან. */
    fun adminGet(): Result = try {
        val conn = (URL("$ENDPOINT?action=get").openConnection() as HttpURLConnection).apply {
            // Connect and read are each limited to 7 seconds, and a timeout lands in the catch
            // below.
            connectTimeout = 7000; readTimeout = 7000
        }
        parse(read(conn))
    } catch (e: Exception) {
        // Any exception, including timeouts and unknown hosts, becomes a failed Result with no
        // config.
        Result(false, Lang.s(R.string.err_connection_short))
    }

    /** action=check — ადმინის key-ის შემოწმება (POST JSON). */
    fun adminCheck(key: String): Result = try {
        val conn = (URL("$ENDPOINT?action=check").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        // Sends {"key": key} as UTF-8; read() then fetches the response for that request.
        conn.outputStream.use { it.write(JSONObject().put("key", key).toString().toByteArray(Charsets.UTF_8)) }
        parse(read(conn))
    } catch (e: Exception) {
        Result(false, Lang.s(R.string.err_connection_short))
    }

    /** action=set — ადმინის config-ის ჩაწერა სერვერზე (POST JSON). */
    fun adminSet(key: String, cfg: JSONObject): Result = try {
        // The new config is nested under "config", next to the key.
        val payload = JSONObject().put("key", key).put("config", cfg).toString()
        val conn = (URL("$ENDPOINT?action=set").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 10000; readTimeout = 10000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
        parse(read(conn))
    } catch (e: Exception) {
        Result(false, Lang.s(R.string.err_connection_short))
    }

    // — helpers ————————————————————————————————————————————————

    private fun read(conn: HttpURLConnection): String {
        // For status 400 and above the error stream is read, so a JSON error body can still be
        // parsed. A null stream gives an empty string.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }

    private fun parse(text: String): Result = try {
        val o = JSONObject(text)
        // On ok, the config may still be null when the response has no "config" object. Otherwise
        // the message comes from "error" or a fixed fallback.
        if (o.optBoolean("ok")) Result(true, "", o.optJSONObject("config"))
        else Result(false, o.optString("error", "შეცდომა"))
    } catch (e: Exception) {
        // A body that is not JSON, including the empty string from read, ends up here.
        Result(false, "სერვერის პასუხი ვერ წაიკითხა (app_config.php ატვირთულია?)")
    }

    /**
     * config is set only by the ok branch of parse.
     */
    class Result(val ok: Boolean, val message: String, val config: JSONObject? = null)
}
