/*
 * Drives StreamController, obtained through StreamHub, against the stub server with Robolectric's
 * paused main looper. It covers failover to a channel's moved URL, the order of formats and user
 * agents tried on an unreadable stream, the frame-rate watchdog across a rebuffer and a zap, and
 * the delays chosen after HTTP errors. Private members are reached by reflection. Waits advance
 * the looper clock in steps while ExoPlayer works on its own thread, and AppTest releases the
 * player after every test.
 */
package store.televizia.app

import android.net.Uri
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

class StreamTest : AppTest() {
    /** ExoPlayer works on its own thread; the main looper's clock moves [stepMs] a turn. */
    private fun runUntil(stepMs: Long, cond: () -> Boolean) =
        waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); cond() }

    @Test
    fun failingStreamContinuesAtChannelsNewUrl() {
        signIn()
        // This fetch of the playlist is the first of the two m3u.php requests counted below.
        ChannelHolder.all = M3u.parse(Api.playlist(Session.token(app)!!).body)
        ChannelHolder.list = ChannelHolder.all
        val ch = ChannelHolder.all.first { "/ch2/" in it.url }
        ChannelHolder.setCurrent(ch)
        // The stub moves ch2 to a new address and returns it, so the old URL that is played next
        // fails.
        val moved = JSONObject(Stub.call("move?channel=ch2")).getString("url")
        StreamHub.get(app).play(ch.url)
        runUntil(500) { StreamHub.peek()!!.currentUrl == moved }
        // Only the path after the host is searched for, because the log records requests without
        // it.
        runUntil(100) { moved.substringAfter(".example") in Stub.log() }
        assertEquals(2, Regex("m3u\\.php").findAll(Stub.log()).count())   // the refresher's fetch
        // The recovery also writes the new URL into ChannelHolder's current channel, not only into
        // the controller.
        assertEquals(moved, ChannelHolder.getCurrent()!!.url)
    }

    @Test
    fun unreadableStreamWalksFormatsThenBrowserIdentity() {
        val sc = StreamHub.get(app)
        var failed = false
        sc.listen(this, {}, {}, { failed = true })
        val mimes = ArrayList<String?>()
        // Each attempt starts by buffering, so this records the MIME type forced for every try,
        // and null means no type was forced.
        sc.ensurePlayer().addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                if (s == Player.STATE_BUFFERING) mimes += sc.player!!.currentMediaItem?.localConfiguration?.mimeType
            }
        })
        // Not a stream: every attempt ends in a parse error, so each format is tried in turn.
        val xml = "https://tv-portal.example/epg/guide.xml"
        val (hls, ts) = MimeTypes.APPLICATION_M3U8 to MimeTypes.VIDEO_MP2T
        for ((url, order) in listOf(xml to listOf(null, hls, ts, null), "$xml?f=.ts" to listOf(ts, hls, null, ts),
                "$xml?f=.m3u8" to listOf(hls, null, ts, hls))) {
            failed = false; mimes.clear()
            sc.play(url)
            runUntil(50) { failed }
            assertEquals(url, order, mimes)
        }
        // The stub sees no user agent: the last attempt's identity is read from spec().
        val spec = StreamController::class.java.getDeclaredMethod("spec", Int::class.java).apply { isAccessible = true }
        val uas = (0..3).map { (spec.invoke(sc, it) as Pair<*, *>).second as String }
        assertTrue(uas.toString(), uas.take(3).all { it.startsWith("VLC/") } && uas[3].startsWith("Mozilla/"))
    }

    @Test
    fun frameRateWindowStartsAgainAfterAStallOrAZap() {
        val sc = StreamHub.get(app)
        // The real player is released so that the proxy below can take its place.
        sc.ensurePlayer().release()
        // A player that shows 25 frames a second while READY, the first one 1 s after a rebuffer; its
        // counters start at 0 on a zap, and the first stream has played a while. The monitor's
        // windows are wall-clock time.
        fun now() = System.currentTimeMillis()
        var state = Player.STATE_READY
        var base = 10_000
        var from = now()
        var starts = 0
        // At 25 fps one frame is rendered every 40 ms of READY time. to() freezes the count at the
        // moment the state changes.
        fun frames() = base + if (state == Player.STATE_READY) ((now() - from).coerceAtLeast(0) / 40).toInt() else 0
        fun to(s: Int) { base = frames(); from = now(); state = s }
        val counters = DecoderCounters()
        val format = Format.Builder().setFrameRate(25f).build()
        // The proxy answers only the calls the monitor makes. On setMediaSource it counts a start,
        // and for b.m3u8 it restarts the counter from 0, as a fresh player would after a zap.
        val fake = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, _ ->
            when (m.name) {
                "getPlaybackState" -> state
                "getPlayWhenReady" -> true
                "getVideoFormat" -> format
                "getVideoDecoderCounters" -> counters.apply { renderedOutputBufferCount = frames() }
                "setMediaSource" -> { starts++; if (sc.currentUrl.endsWith("b.m3u8")) { base = 0; from = now() }; null }
                else -> null
            }
        } as ExoPlayer
        StreamController::class.java.getDeclaredField("player").apply { isAccessible = true }.set(sc, fake)
        fun run(ms: Long) {
            val end = now() + ms
            // Real time passes with the looper's time, because the monitor reads the wall clock
            // while its checks run on the looper.
            while (now() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        }
        sc.play("https://media.example/a.m3u8")
        run(1_000)
        to(Player.STATE_BUFFERING)
        run(6_000)
        to(Player.STATE_READY)
        // After the stall, the first frame comes one second after READY.
        from += 1_000
        run(1_500)
        assertSame("rebuilt after a rebuffer", fake, sc.player)
        // The only start is the first play, so the six-second stall and the slow first second were
        // not counted against the frame rate.
        assertEquals("restarted after a rebuffer", 1, starts)
        sc.play("https://media.example/b.m3u8")
        run(7_000)
        // The drop from over 10_000 frames to 0 on the zap does not count as a stall either.
        assertSame("rebuilt after a zap", fake, sc.player)
    }

    @Test
    fun busyServerBacksOffOrFollowsRetryAfter() {
        val sc = StreamHub.get(app).apply { ensurePlayer() }
        val cls = StreamController::class.java
        val handle = cls.getDeclaredMethod("handleError", PlaybackException::class.java).apply { isAccessible = true }
        val delay = cls.getDeclaredMethod("retryDelay").apply { isAccessible = true }
        // Builds an HTTP status error with an optional Retry-After header, passes it to the
        // controller's error handler and returns the delay that the handler chose.
        fun after(code: Int, retryAfter: String? = null): Long {
            val h = retryAfter?.let { mapOf("retry-after" to listOf(it)) } ?: emptyMap()
            val e = InvalidResponseCodeException(code, null, null, h, DataSpec(Uri.EMPTY), ByteArray(0))
            handle.invoke(sc, PlaybackException("http", e, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
            return delay.invoke(sc) as Long
        }
        // Without a header, a 503 waits 6 s and doubles the wait on each failure up to 24 s.
        assertEquals(listOf(6_000L, 12_000L, 24_000L, 24_000L), List(4) { after(503) })
        // Retry-After is used in seconds but kept between 3 s and 60 s: 1 becomes 3_000 and 120
        // becomes 60_000.
        assertEquals(listOf(10_000L, 3_000L, 60_000L), listOf(after(429, "10"), after(503, "1"), after(429, "120")))
        // A 404 ignores Retry-After and waits 3 s.
        assertEquals(3_000L, after(404, "10"))
    }
}
