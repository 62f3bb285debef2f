/*
 * Turns M3U playlist text into Channel entries and reads EPG addresses from its header. parse
 * walks the lines in order and holds the attributes of the latest #EXTINF line in local variables.
 * The next line that does not start with # is taken as the stream address, and the held values are
 * then cleared, so one #EXTINF describes at most one channel. An address with no #EXTINF before it
 * still becomes a channel, with the default name and group. epgUrls only looks for an #EXTM3U
 * header within the first five lines.
 */
package store.televizia.app

/** M3U/M3U8 სიის პარსერი — EXTINF-ით */
object M3u {
    private val logoRegex = Regex("tvg-logo\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
    private val groupRegex = Regex("group-title\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
    private val idRegex = Regex("tvg-id\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
    /**
     * Digits may be quoted or bare, and either attribute name works, so catchup-days=7 gives 7.
     */
    private val recRegex = Regex("(?:tvg-rec|catchup-days)\\s*=\\s*[\"']?(\\d+)", RegexOption.IGNORE_CASE)
    private val tvgNameRegex = Regex("tvg-name\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
    private val epgRegex = Regex("(?:url-tvg|x-tvg-url)\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)

    fun parse(text: String): List<Channel> {
        val out = ArrayList<Channel>(512)
        var name = ""
        var logo = ""
        var group = ""
        var id = ""
        var rec = 0
        for (raw in text.lineSequence()) {
            // The byte-order mark is removed after trimming. Without this, a first line that
            // starts with it would not match #EXTINF.
            val line = raw.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) continue
            if (line.startsWith("#EXTINF")) {
                // The name is the text after the last comma, so `#EXTINF:-1 tvg-name="A",B` gives
                // "B". It falls back to tvg-name only when there is no comma or nothing follows
                // it.
                name = (if (line.contains(',')) line.substringAfterLast(',').trim() else "").ifEmpty {
                    tvgNameRegex.find(line)?.groupValues?.get(1)?.trim() ?: ""
                }
                logo = logoRegex.find(line)?.groupValues?.get(1) ?: ""
                group = groupRegex.find(line)?.groupValues?.get(1) ?: ""
                id = idRegex.find(line)?.groupValues?.get(1) ?: ""
                // A missing or unparsable number gives 0.
                rec = recRegex.find(line)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            } else if (!line.startsWith("#")) {
                out.add(
                    Channel(
                        name.ifEmpty { Lang.s(R.string.channel_default) },
                        logo,
                        line,
                        group.ifBlank { Lang.OTHER },
                        id,
                        rec,
                    )
                )
                // The held values are cleared so the next address does not inherit this channel's
                // name, logo, group, id or rec.
                name = ""; logo = ""; group = ""; id = ""; rec = 0
            }
        }
        return out
    }

    /** EXTM3U ხაზიდან ამოიღებს EPG მისამართებს (url-tvg / x-tvg-url) */
    fun epgUrls(text: String): List<String> {
        val head = text.lineSequence().take(5)
            .firstOrNull { it.trim().removePrefix("\uFEFF").startsWith("#EXTM3U") } ?: return emptyList()
        val m = epgRegex.find(head) ?: return emptyList()
        // The attribute may list several addresses separated by commas, and only entries starting
        // with http are kept.
        return m.groupValues[1].split(',').map { it.trim() }.filter { it.startsWith("http") }
    }
}
