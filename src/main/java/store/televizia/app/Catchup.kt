package store.televizia.app

// Archive (timeshift catch-up) for finished programmes. A programme is
// rewindable while still inside the channel's rec_days window. The URL is
// built from a template kept in RemoteConfig (falling back to DEFAULT);
// {url}/{base}/{utc}/{start}/{end}/{duration}/{lutc}/{now} are expanded.
object Catchup {
    const val DEFAULT = "{url}?utc={utc}&lutc={lutc}"

    fun enabled(): Boolean = RemoteConfig.b("features.catchup", true)

    private fun template(): String = RemoteConfig.s("urls.catchup").ifBlank { DEFAULT }

    fun canPlay(ch: Channel, p: Program): Boolean {
        if (!enabled() || ch.recDays <= 0) return false
        val now = System.currentTimeMillis()
        // The L suffix keeps the product in Long; as Int it would overflow from 25 days. recDays 3
        // allows starts within the last 259,200,000 ms.
        return p.start < now && p.start > now - ch.recDays * 86_400_000L
    }

    fun url(ch: Channel, p: Program): String {
        // All placeholders are in epoch seconds; {utc} and {start} carry the same value.
        val now = System.currentTimeMillis() / 1000
        val start = p.start / 1000
        val end = p.stop / 1000
        var t = template()
        // If the live URL already carries a query string, a template that
        // opens with "{url}?" would stack two "?" — promote it to "&".
        if (t.startsWith("{url}?") && '?' in ch.url) {
            t = "{url}&" + t.removePrefix("{url}?")
        }
        // {base} strips the query and last path segment: "h/live/ch.m3u8?k=1" becomes "h/live".
        return t.replace("{url}", ch.url)
            .replace("{base}", ch.url.substringBefore('?').substringBeforeLast('/'))
            .replace("{utc}", start.toString())
            .replace("{start}", start.toString())
            .replace("{end}", end.toString())
            .replace("{duration}", (end - start).toString())
            .replace("{lutc}", now.toString())
            .replace("{now}", now.toString())
    }
}
