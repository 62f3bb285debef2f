/*
 * Looks for a new URL for a failing stream by downloading the playlist again and matching the same
 * channel in it. There is at most one attempt every 120 seconds, and an attempt needs a session
 * token and the failing URL in ChannelHolder.all. Api.playlist runs on the calling thread. On
 * success the playlist is saved, EPG is attached, and the holder lists are updated later on the
 * main thread, after the URL has already been returned.
 */
package store.televizia.app

import android.content.Context
import android.os.Handler
import android.os.Looper

/** ჩავარდნილი არხის ახალი URL-ის პოვნა ხელახლა ჩამოტვირთული ფლეილისტიდან. */
object ChannelRefresher {
    private const val MIN_GAP_MS = 120_000L
    @Volatile private var last = 0L

    /** აბრუნებს ახალ URL-ს ან `null`-ს. */
    fun refresh(ctx: Context, failingUrl: String): String? {
        val now = System.currentTimeMillis()
        if (now - last < MIN_GAP_MS) return null
        // The timestamp is set before the attempt, so failed attempts also count. Example: if a
        // call fails at t=0, a call at t=60 s returns null at once.
        last = now
        val app = ctx.applicationContext
        val token = Session.token(app) ?: return null
        val old = ChannelHolder.all.firstOrNull { it.url == failingUrl } ?: return null

        val res = Api.playlist(token)
        if (!res.ok || res.body.isBlank()) return null
        val fresh = M3u.parse(res.body)
        if (fresh.isEmpty()) return null

        // The URL is not used for matching because it is the value that changed.
        val picked = (if (old.epgId.isNotBlank()) fresh.firstOrNull { it.epgId == old.epgId && it.name == old.name } else null)
            ?: fresh.firstOrNull { it.name == old.name && it.group == old.group }
            ?: fresh.firstOrNull { it.name == old.name }
            ?: return null
        // An unchanged URL gives nothing new to try.
        if (picked.url == failingUrl) return null

        Store.saveM3u(app, res.body)
        Epg.attach(fresh)
        // სიების განახლება მთავარ ნაკადზე.
        // Holder state changes on the main thread. The URL is returned before this runs.
        Handler(Looper.getMainLooper()).post {
            val curNow = ChannelHolder.getCurrent()
            ChannelHolder.all = fresh
            ChannelHolder.list = ChannelHolder.channelsOf(app, ChannelHolder.group)
            // If the user has moved to another channel, they stay on its fresh equivalent;
            // otherwise they switch to picked.
            val newCur = if (curNow != null && curNow.url != failingUrl) {
                ChannelHolder.equivalentIn(curNow, fresh) ?: curNow
            } else picked
            ChannelHolder.setCurrent(newCur)
            val curIdx = ChannelHolder.list.indexOfFirst { it === newCur }
            if (curIdx >= 0) ChannelHolder.markPos(curIdx)
            // The last URL is stored only when picked became the current channel.
            if (newCur === picked) Store.setLastUrl(app, picked.url)
        }
        return picked.url
    }
}
