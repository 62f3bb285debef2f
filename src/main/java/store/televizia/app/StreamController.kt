package store.televizia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import java.util.Locale

/**
 * Owns the shared ExoPlayer and drives playback of one stream URL, with
 * watchdogs, a format/user-agent fallback matrix and retries.
 *
 * State machine:  LOADING -> PLAYING, LOADING -> (FAILED after retries) -> LOADING ...
 */
class StreamController(private val ctx: Context) {

    companion object {
        private const val LOADING = 0
        private const val PLAYING = 1
        private const val FAILED = 2
        // Time to wait for READY after a start before treating it as an error.
        private const val START_TIMEOUT_MS = 22_000L
        private const val RETRY_MS = 3000L
        // Two identities the player can present to the server.
        private const val UA_VLC =
            "VLC/3.0.18 LibVLC/3.0.18"
        private const val UA_BROWSER =
            "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/110.0 Safari/537.36"

        private val TS_REGEX = Regex("""\.ts($|[?/#])""")
    }

    var player: ExoPlayer? = null
        private set

    /** Helper that may return a fresh URL for the given one. */
    var refresher: ((String) -> String?)? = null

    /**
     * An empty value means idle, and the retry, the guard and the monitor all skip their work.
     */
    var currentUrl = ""
        private set

    private var state = LOADING
    private var attempt = 0
    // Set once the stream reached READY; the next error then restarts it directly.
    private var everPlayed = false
    private var lastPlayAt = 0L
    private var lastRebuild = 0L
    private var zaps = 0

    private var owner: Any? = null
    private var onLoading: () -> Unit = {}
    private var onPlaying: () -> Unit = {}
    private var onFailed: () -> Unit = {}

    private val handler = Handler(Looper.getMainLooper())

    /** Start watchdog: no READY within the timeout is handled as an error. */
    private val watchdog = Runnable { handleError(null) }
    private var cycles = 0
    private var lastForce = 0L
    private var lastErr = ""
    private var awaitFrame = false
    private var frameShown = false
    private var guardStage = 0

    /** Человечитаемое состояние для строки диагностики на экране. */
    fun diag(): String = "ცდა #$cycles · $lastErr"

    /**
     * Охрана "кадр не пришёл": первый шаг — seekToDefaultPosition (к живому
     * краю), если и после него кадра нет — restartSame.
     */
    private val frameGuard = Runnable { runGuard() }

    private fun runGuard() {
        // A frame arriving, a state change or a release cancels the guard at either stage.
        if (!awaitFrame || state != PLAYING || player == null || currentUrl.isEmpty()) return
        if (guardStage == 0) {
            guardStage = 1
            player?.seekToDefaultPosition()
            // The second stage runs 3.5 s later, so the stream gets 7 s in total before
            // restartSame.
            handler.postDelayed(frameGuard, 3500L)
        } else {
            awaitFrame = false
            restartSame()
        }
    }

    /**
     * Runs the retry path right away, at most once per 20 seconds.
     */
    private fun forceRefresh() {
        val now = System.currentTimeMillis()
        // This uses wall-clock time; calls within 20 s of the last accepted one do nothing.
        if (now - lastForce < 20_000L) return
        lastForce = now
        // The pending scheduled retry is dropped so the retry path does not run twice.
        handler.removeCallbacks(retry)
        retry.run()
    }

    // ── Buffering watchdog ─────────────────────────────────────────────────
    // BUFFERING for longer than 12s while playWhenReady is set forces a refresh.
    private var bufSince = 0L

    // ── Decoder watchdog ───────────────────────────────────────────────────
    // Считаем РЕНДЕРЕННЫЕ КАДРЫ: в READY без новых кадров больше 6с — refresh;
    // слишком низкий FPS за окно в 6с — пересборка плеера.
    private var monLastCount = -1L
    private var monSince = 0L

    /** Последний отсчёт рендер-кадров из videoDecoderCounters. */
    private var fpsCount = -1L
    private var fpsSince = 0L

    private val monitor = object : Runnable {
        override fun run() {
            try {
                tick()
            } catch (e: Exception) {
            }
            // Once the player has been released, the loop ends; ensurePlayer starts it again.
            if (player != null) {
                // tick() may have rebuilt the player, which already scheduled a monitor run
                handler.removeCallbacks(this)
                handler.postDelayed(this, 500L)
            }
        }

        private fun tick() {
            val p = player ?: return
            val now = System.currentTimeMillis()
            // While a retry is pending or the stream has failed, the monitor only resets its
            // baselines.
            if (currentUrl.isEmpty() || retrying || state == FAILED) {
                // idle/ошибка — начинаем с нуля
                monLastCount = -1L; bufSince = 0L; return
            }
            val buffering = p.playbackState == Player.STATE_BUFFERING && p.playWhenReady
            if (buffering) {
                if (bufSince == 0L) bufSince = now
                // A stall is no measure of the frame rate or of a frozen picture: both windows
                // start again after it.
                fpsCount = -1L; monLastCount = -1L
                if (now - bufSince > 12_000L) {
                    bufSince = 0L; monLastCount = -1L
                    forceRefresh()
                }
                return
            }
            bufSince = 0L
            if (p.playbackState != Player.STATE_READY || !p.playWhenReady || p.videoFormat == null) {
                monLastCount = -1L; fpsCount = -1L; return
            }

            val vc = p.videoDecoderCounters ?: return
            vc.ensureUpdated()
            val shown = vc.renderedOutputBufferCount.toLong()

            // READY, но кадры не идут > 6с
            if (shown != monLastCount) { monLastCount = shown; monSince = now }
            else if (now - monSince > 6_000L) { monLastCount = -1L; forceRefresh() }

            // медленный FPS — пересборка плеера
            if (fpsCount < 0L || now - fpsSince > 6_000L) {
                if (fpsCount >= 0L) {
                    // This is measured over a window of at least 6 s, so 48 frames in 6000 ms
                    // gives 8 fps.
                    val fps = (shown - fpsCount) * 1000.0 / (now - fpsSince)
                    val expected = (p.videoFormat?.frameRate ?: 0f).takeIf { it > 0f } ?: 25f
                    // At the default 25 fps the floor is 10; at 15 fps it is 6; at 50 fps it stays
                    // capped at 10.
                    val floor = minOf(10.0, expected * 0.4)
                    if (fps < floor) {
                        // This is the debounced form, so at most one rebuild runs per 15 s.
                        rebuildPlayer()
                    }
                }
                fpsCount = shown; fpsSince = now
            }
        }
    }

    private var retryAfterMs = 0L
    private var retrying = false
    private var lastCode = 0

    private val retry = Runnable {
        if (player == null) return@Runnable
        if (currentUrl.isEmpty()) return@Runnable
        val r = refresher
        if (r == null) { restartSame(); return@Runnable }
        // Fetch off the main thread, then apply only if the URL did not change meanwhile.
        val atRetryStart = currentUrl
        Thread {
            val fresh = try {
                r(atRetryStart)
            } catch (e: Exception) {
                null
            }
            handler.post {
                if (player == null || currentUrl != atRetryStart) return@post
                // A null or blank refresher result keeps the old URL and still restarts it.
                if (!fresh.isNullOrBlank()) currentUrl = fresh.trim()
                restartSame()
            }
        }.start()
    }

    /**
     * Starts the current URL again from the first attempt.
     */
    private fun restartSame() {
        if (player == null || currentUrl.isEmpty()) return
        // The restart begins the fallback matrix again from attempt 0.
        attempt = 0; everPlayed = false; start()
    }

    fun listen(owner: Any, loading: () -> Unit, playing: () -> Unit, failed: () -> Unit) {
        this.owner = owner; onLoading = loading; onPlaying = playing; onFailed = failed
    }

    fun unlisten(owner: Any) {
        // The identity check stops an older owner from clearing callbacks that a newer owner
        // registered.
        if (this.owner !== owner) return
        this.owner = null; onRebuilt = null
        onLoading = {}; onPlaying = {}; onFailed = {}
    }

    /** Fired after any player rebuild — attached panels follow the new engine. */
    var onRebuilt: ((ExoPlayer) -> Unit)? = null

    /** Returns the shared ExoPlayer, building it on first use. */
    fun ensurePlayer(): ExoPlayer {
        player?.let { return it }
        val renderers = DefaultRenderersFactory(ctx).setEnableDecoderFallback(true)
        // Limit selected video to the physical display size.
        val trackSelector = DefaultTrackSelector(ctx).also {
            it.parameters = it.buildUponParameters()
                .setViewportSizeToPhysicalDisplaySize(ctx, true).build()
        }
        // The buffer is 15 s minimum and 40 s maximum, with 2.5 s needed to start and 5 s after a
        // rebuffer.
        val tight = DefaultLoadControl.Builder().setBufferDurationsMs(
            15_000, 40_000, 2500, 5000
        ).build()
        val p = ExoPlayer.Builder(ctx, renderers)
            .setTrackSelector(trackSelector)
            .setLoadControl(tight)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                true
            )
            .setBandwidthMeter(DefaultBandwidthMeter.Builder(ctx).setInitialBitrateEstimate(1_500_000L).build())
            .build()
        p.volume = 1f
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                when (s) {
                    Player.STATE_BUFFERING -> {
                        // While retrying, FAILED is not overwritten by LOADING; once a frame has
                        // been shown in PLAYING, rebuffering keeps the PLAYING state.
                        if (!retrying && !(frameShown && state == PLAYING)) {
                            state = LOADING; onLoading()
                        }
                    }

                    Player.STATE_READY -> {
                        handler.removeCallbacks(watchdog)
                        // READY also cancels a pending retry and clears retrying, which lets the
                        // monitor resume its checks.
                        handler.removeCallbacks(retry)
                        retrying = false; everPlayed = true
                        state = PLAYING; onPlaying()
                    }

                    Player.STATE_ENDED -> {
                        // A live stream does not end: treat it as an error.
                        handleError(null)
                    }

                    Player.STATE_IDLE -> {}
                }
            }

            override fun onRenderedFirstFrame() {
                frameShown = true; awaitFrame = false
                handler.removeCallbacks(frameGuard)
            }

            override fun onPlayerError(error: PlaybackException) = handleError(error)
        })
        player = p
        handler.removeCallbacks(monitor)
        handler.postDelayed(monitor, 500L)
        return p
    }

    /** Start playback of a URL. Same URL and not failed = state re-dispatch
     *  only, without retries. */
    fun play(newUrl: String) {
        val url = newUrl.trim()
        ensurePlayer()
        // The same live URL is not restarted, only re-announced, and its frame guard is re-armed.
        if (url == currentUrl && state != FAILED) {
            dispatchState(); armFrameGuard(); return
        }
        zaps++
        // Full player rebuild every 60 zaps.
        if (zaps >= 60) {
            // No restart is requested here, so there is no debounce; play() starts the new URL
            // itself below, and zaps is reset inside.
            rebuildPlayer(false)
        }
        currentUrl = url
        cycles = 0; lastErr = ""
        handler.removeCallbacks(retry)
        retrying = false; attempt = 0; everPlayed = false; state = LOADING
        onLoading()
        // This uses uptime, so changes to the wall clock do not affect the zap window.
        val now = SystemClock.uptimeMillis()
        // Rapid zapping: delay the start a little instead of starting at once.
        handler.removeCallbacks(delayedStart)
        if (now - lastPlayAt < 600) handler.postDelayed(delayedStart, 220) else start()
        lastPlayAt = now
    }

    /** Re-sends the current state to the attached callbacks. */
    fun dispatchState() {
        when (state) {
            PLAYING -> onPlaying()
            FAILED -> onFailed()
            else -> onLoading()
        }
    }

    fun release() {
        handler.removeCallbacks(watchdog)
        handler.removeCallbacks(retry)
        handler.removeCallbacks(frameGuard)
        handler.removeCallbacks(monitor)
        handler.removeCallbacks(delayedStart)
        retrying = false
        owner = null
        onLoading = {}; onPlaying = {}; onFailed = {}
        player?.release()
        player = null
        currentUrl = ""
        state = LOADING
    }

    // ── Format & UA fallback matrix ────────────────────────────────────────
    // Attempt number = (format, user-agent).

    // Format order depends on what the URL looks like.
    private fun formats(): List<String?> {
        val u = currentUrl.lowercase(Locale.ROOT)
        return when {
            // The three entries map to attempts 0..2, and null lets the default factory infer the
            // type.
            u.contains("m3u8") -> listOf(MimeTypes.APPLICATION_M3U8, null, MimeTypes.VIDEO_MP2T)
            // The pattern requires ".ts" at the end or before "?", "/" or "#", so "/x.ts?a=1"
            // matches but ".tsx" does not.
            TS_REGEX.containsMatchIn(u) -> listOf(MimeTypes.VIDEO_MP2T, MimeTypes.APPLICATION_M3U8, null)
            else -> listOf(null, MimeTypes.APPLICATION_M3U8, MimeTypes.VIDEO_MP2T)
        }
    }

    private fun spec(a: Int): Pair<String?, String> {
        val f = formats()
        return when (a) {
            0 -> Pair(f[0], UA_VLC)
            1 -> Pair(f[1], UA_VLC)
            2 -> Pair(f[2], UA_VLC)
            // Last attempt: the first format with a browser user-agent.
            else -> Pair(f[0], UA_BROWSER)
        }
    }

    /**
     * Replaces the player entirely. With [restart] it is debounced to once per
     * 15 seconds and the current URL is started again on the new player.
     */
    private fun rebuildPlayer(restart: Boolean = true) {
        val now = System.currentTimeMillis()
        // Only restarting rebuilds are limited to once per 15 s; rebuilds without restart always
        // run and still move the timestamp.
        if (restart && now - lastRebuild < 15_000L) return
        lastRebuild = now
        zaps = 0; fpsCount = -1L; monLastCount = -1L
        handler.removeCallbacks(watchdog)
        try {
            player?.clearVideoSurface()
        } catch (e: Exception) {
        }
        try {
            player?.release()
        } catch (e: Exception) {
        }
        player = null
        val fresh = ensurePlayer()
        // Holders of the old instance must rebind here, because that instance has been released.
        onRebuilt?.invoke(fresh)
        if (restart && currentUrl.isNotEmpty()) {
            retrying = false; attempt = 0; everPlayed = false; state = LOADING
            onLoading(); start()
        }
    }

    /** Detaches the video surface from the player. */
    fun detachVideo() {
        try {
            player?.clearVideoSurface()
        } catch (e: Exception) {
        }
    }

    private fun armFrameGuard() {
        handler.removeCallbacks(frameGuard)
        // The guard is only armed in PLAYING; in any other state a stale wait is cleared.
        if (state != PLAYING) { awaitFrame = false; return }
        awaitFrame = true; guardStage = 0
        handler.postDelayed(frameGuard, 3500L)
    }

    private fun start() {
        val p = player ?: return
        // A new start resets the decoder counters, so the frame-rate window starts again too.
        frameShown = false; fpsCount = -1L
        val (fmt, ua) = spec(attempt)
        val item = MediaItem.Builder().setUri(currentUrl)
            .apply { if (fmt != null) setMimeType(fmt) }
            .build()
        val http = DefaultHttpDataSource.Factory().apply {
            setUserAgent(ua)
            setAllowCrossProtocolRedirects(true)
            setConnectTimeoutMs(8_000)
            setReadTimeoutMs(12_000)
        }
        val ds = DefaultDataSource.Factory(ctx, http)
        // Only an explicit M3U8 type uses the HLS factory with chunkless preparation; null and
        // MP2T go through the default factory.
        val source: MediaSource = if (fmt == MimeTypes.APPLICATION_M3U8)
            HlsMediaSource.Factory(ds)
                .setAllowChunklessPreparation(true)
                .createMediaSource(item)
        else
            DefaultMediaSourceFactory(ds).createMediaSource(item)
        p.setMediaSource(source)
        p.prepare()
        p.playWhenReady = true
        handler.removeCallbacks(watchdog)
        // Every start re-arms the watchdog, so each attempt gets a full 22 s to reach READY.
        handler.postDelayed(watchdog, START_TIMEOUT_MS)
    }

    private val delayedStart = Runnable {
        if (player != null && currentUrl.isNotEmpty()) start()
    }

    private fun isParseError(e: PlaybackException?): Boolean =
        e != null && (e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
            e.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
            e.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED)

    private fun retryDelay(): Long = when {
        lastCode != 429 && lastCode != 503 -> RETRY_MS
        // Retry-After, if the server gave one; otherwise 6s → 12s → 24s.
        retryAfterMs > 0 -> retryAfterMs.coerceIn(RETRY_MS, 60_000)
        else -> (6_000L shl (cycles - 1).coerceIn(0, 2)).coerceAtMost(30_000)
    }

    private fun handleError(e: PlaybackException?) {
        handler.removeCallbacks(watchdog)
        // These are reset first so that a non-HTTP error never reuses the status or Retry-After of
        // an earlier one.
        lastCode = 0; retryAfterMs = 0
        (e?.cause as? HttpDataSource.InvalidResponseCodeException)?.let {
            lastCode = it.responseCode
            // Only the delta-seconds form is read, so "5" becomes 5000 ms; any other value parses
            // to null and gives 0.
            retryAfterMs = (it.headerFields.entries
                .firstOrNull { h -> h.key.equals("Retry-After", true) }
                ?.value?.firstOrNull()?.trim()?.toLongOrNull() ?: 0) * 1000
        }
        lastErr = if (e == null) "ვადა გავიდა"
        else "${e.errorCodeName.removePrefix("ERROR_CODE_")}${(e.cause as? HttpDataSource.InvalidResponseCodeException)?.let { " HTTP ${it.responseCode}" } ?: ""}"
        val p = player ?: return
        // Опоздал к живому эфиру (BEHIND_LIVE_WINDOW): заходим с текущего края.
        if (e?.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) { p.seekToDefaultPosition(); p.prepare(); handler.postDelayed(watchdog, START_TIMEOUT_MS); return }
        // The stream already played: restart it with the same attempt.
        if (everPlayed) { everPlayed = false; start(); return }
        val next = when {
            // Any 429 or 503 skips the remaining fallbacks and goes straight to FAILED with
            // backoff, as does running past attempt 3.
            attempt >= 3 || lastCode == 429 || lastCode == 503 -> -1
            // Parse errors step through the format list one entry at a time, but only up to index
            // 2; attempt 3 is kept for the browser identity.
            isParseError(e) && attempt < 2 -> attempt + 1   // format fallback
            else -> 3   // straight to the browser identity
        }
        if (next < 0) {
            // All attempts used: report failure and schedule a retry.
            try {
                // Stopping the player keeps it from loading while the controller sits in FAILED
                // until the retry runs.
                p.stop()
            } catch (e1: Exception) {
            }
            state = FAILED
            cycles++
            retrying = true
            onFailed()
            handler.removeCallbacks(retry)
            handler.postDelayed(retry, retryDelay())
            return
        }
        attempt = next
        start()
    }
}
