package store.televizia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream

/** XMLTV guide: loaded once per playlist, programmes kept per guide channel id, sorted by start. */
object Epg {

    /** One parsed guide: channel ids, lowercased display name → id, and id → programmes by start. */
    internal class Guide(
        val ids: Set<String>,
        val byName: Map<String, String>,
        val programs: Map<String, List<Program>>,
    )

    // Replaced whole once a load ends, so readers never see a half-built guide.
    @Volatile private var guide = Guide(emptySet(), emptyMap(), emptyMap())

    fun load(ctx: Context, m3u: String, done: () -> Unit) {
        synchronized(this) {
            if (ChannelHolder.epgStarted) return
            ChannelHolder.epgStarted = true
        }
        Thread {
            // The config's guide wins over the playlist header's.
            val urls = RemoteConfig.epgUrl().takeIf { it.isNotBlank() }?.let { listOf(it) } ?: M3u.epgUrls(m3u)
            val parts = urls.mapNotNull { fetch(it) }
            if (parts.isNotEmpty()) {
                guide = merge(parts)
                attach(ChannelHolder.all)
            } else {
                ChannelHolder.epgStarted = false   // nothing loaded: the next playlist load tries again
            }
            Handler(Looper.getMainLooper()).post(done)
        }.start()
    }

    fun attach(channels: List<Channel>) {
        val g = guide
        for (ch in channels) {
            ch.epgKey = if (ch.epgId.isNotBlank() && ch.epgId in g.ids) ch.epgId
                        else g.byName[ch.name.trim().lowercase()] ?: ""
        }
    }

    fun now(ch: Channel, t: Long = System.currentTimeMillis()): Program? {
        val l = programs(ch)
        val i = lastStarted(l, t)
        return if (i >= 0 && t < l[i].stop) l[i] else null
    }

    fun next(ch: Channel, t: Long = System.currentTimeMillis()): Program? {
        val l = programs(ch)
        return l.getOrNull(lastStarted(l, t) + 1)
    }

    fun programs(ch: Channel): List<Program> =
        if (ch.epgKey.isBlank()) emptyList() else guide.programs[ch.epgKey] ?: emptyList()

    /** Index of the last programme starting at or before t, -1 if none. */
    private fun lastStarted(l: List<Program>, t: Long): Int {
        var lo = 0; var hi = l.size - 1; var r = -1
        while (lo <= hi) {
            val m = (lo + hi) ushr 1
            if (l[m].start <= t) { r = m; lo = m + 1 } else hi = m - 1
        }
        return r
    }

    private fun fetch(url: String): Guide? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 30000
        }
        try {
            if (conn.responseCode in 200..299) conn.inputStream.use { parse(it) } else null
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    /** Several guides in load order: the first name for an id or display name wins. */
    private fun merge(parts: List<Guide>): Guide {
        if (parts.size == 1) return parts[0]
        val ids = HashSet<String>()
        val byName = HashMap<String, String>()
        val progs = HashMap<String, MutableList<Program>>()
        for (g in parts) {
            ids += g.ids
            for ((n, id) in g.byName) byName.putIfAbsent(n, id)
            for ((id, l) in g.programs) progs.getOrPut(id) { ArrayList() }.addAll(l)
        }
        return Guide(ids, byName, progs.mapValues { (_, l) -> l.sortedBy { it.start } })
    }

    /** Streams XMLTV (plain or gzip, told by the magic bytes). */
    internal fun parse(input: InputStream): Guide {
        val zoned = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val utc = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val ids = HashSet<String>()
        val byName = HashMap<String, String>()
        val progs = HashMap<String, MutableList<Program>>()

        val p = Xml.newPullParser()
        p.setInput(gunzip(input), null)
        var chId: String? = null                 // inside <channel>
        var pCh: String? = null                  // inside <programme>
        var start: Long? = null; var stop: Long? = null; var title = ""
        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                when (p.name) {
                    "channel" -> chId = p.getAttributeValue(null, "id")?.also { ids += it }
                    "display-name" -> chId?.let { id ->
                        val n = p.nextText().trim().lowercase()
                        if (n.isNotEmpty()) byName.putIfAbsent(n, id)
                    }
                    "programme" -> {
                        pCh = p.getAttributeValue(null, "channel")
                        start = time(p.getAttributeValue(null, "start"), zoned, utc)
                        stop = time(p.getAttributeValue(null, "stop"), zoned, utc)
                        title = ""
                    }
                    // The first title is kept when several languages are given.
                    "title" -> if (pCh != null && title.isEmpty()) title = p.nextText().trim()
                }
            } else if (ev == XmlPullParser.END_TAG) {
                when (p.name) {
                    "channel" -> chId = null
                    "programme" -> {
                        val c = pCh; val s = start; val e = stop
                        if (c != null && s != null && e != null) {
                            ids += c
                            progs.getOrPut(c) { ArrayList() }.add(Program(s, e, title))
                        }
                        pCh = null
                    }
                }
            }
            ev = p.next()
        }
        return Guide(ids, byName, progs.mapValues { (_, l) -> l.sortedBy { it.start } })
    }

    private fun gunzip(input: InputStream): InputStream {
        val b = BufferedInputStream(input)
        b.mark(2)
        val gz = b.read() == 0x1f && b.read() == 0x8b
        b.reset()
        return if (gz) GZIPInputStream(b) else b
    }

    /** "20240101120000 +0400"; without a zone the time is UTC. */
    private fun time(s: String?, zoned: SimpleDateFormat, utc: SimpleDateFormat): Long? {
        val t = s?.trim() ?: return null
        if (t.length < 14) return null
        val zone = t.substring(14).trim()
        return try {
            if (zone.isEmpty()) utc.parse(t.substring(0, 14))?.time
            else zoned.parse(t.substring(0, 14) + " " + zone)?.time
        } catch (e: ParseException) {
            null
        }
    }
}
