/*
 * Exercises PlayerActivity under Robolectric. The helper open fills ChannelHolder from the stub's
 * playlist, as the main screen does, and launches the player. The helper key sends each code as a
 * down and up pair, then drains the main looper. Checks read the views, ChannelHolder's current
 * channel and the URL that StreamHub's controller plays. The helper idle moves the looper clock
 * forward so that timed steps run, such as hiding the info bar or committing a typed number.
 * Settings that persist, the resize mode and the remote config, are checked across relaunch, and
 * nextIndex is checked on its own.
 */
package store.televizia.app

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout.*
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The full-screen player (jobs 19–22) on the stub's playlist and guide. */
class PlayerTest : AppTest() {
    /**
     * Each test sets this before any helper runs, and every helper reads from this instance.
     */
    private lateinit var a: PlayerActivity
    private var m3u = ""
    /**
     * A getter, so each read asks StreamHub for the controller with the activity current at that
     * moment.
     */
    private val sc get() = StreamHub.get(a)

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun cur() = ChannelHolder.getCurrent()!!.name
    private fun s(id: Int) = a.getString(id)
    /**
     * Moves the main looper's clock forward by ms, running everything that falls due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun key(vararg codes: Int) {
        // Each code goes as a down event and then an up event, so handlers that act on either one
        // see a full press.
        for (k in codes) { a.dispatchKeyEvent(KeyEvent(ACTION_DOWN, k)); a.dispatchKeyEvent(KeyEvent(ACTION_UP, k)) }
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Clicks the item view of row i; the row must already be bound, which is why idle(100) comes
     * before some of these calls.
     */
    private fun row(list: Int, i: Int) = v<RecyclerView>(list).findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    private fun relaunch() { a = launch(PlayerActivity::class.java).get() }

    /** The stub's playlist in ChannelHolder as MainActivity puts it, the first channel current. */
    private fun open(extras: Intent.() -> Unit = {}): List<Channel> {
        signIn()
        // The playlist comes from the API with the saved token. Its raw text is kept in m3u for
        // the later Epg.load.
        m3u = Api.playlist(Session.token(app)!!).body
        val chs = M3u.parse(m3u)
        ChannelHolder.all = chs; ChannelHolder.list = chs
        // The current channel and its position are set by hand, as the main screen sets them
        // before opening the player.
        ChannelHolder.setCurrent(chs[0]); ChannelHolder.markPos(0)
        // extras lets a test add intent extras, such as a catch-up URL, before the launch.
        a = launch(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).apply(extras)).get()
        return chs
    }

    @Test
    fun fullScreenFromMainScreenZapsByKeysSwipeLastAndNumber() {
        signIn()
        val m = launch(MainActivity::class.java).get()
        val list = m.findViewById<RecyclerView>(R.id.channels)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        m.findViewById<View>(R.id.btnFullscreen).performClick()
        // The intent the main screen started is launched as it is, so its extras reach the player.
        a = launch(PlayerActivity::class.java, nextStarted()!!).get()
        val chs = ChannelHolder.list
        assertEquals(listOf(chs[0].name, "1", chs[0].url), listOf(text(R.id.chName), text(R.id.chNum), sc.currentUrl))
        // After 5.1 s of looper time the info bar is hidden, so when it shows again after zapping,
        // the zap is what brought it back.
        idle(5100)
        assertFalse(shown(R.id.infoBar))

        // Channel up moves to the next row: number 2, with its URL now playing.
        key(KEYCODE_CHANNEL_UP)
        assertEquals(listOf(chs[1].name, "2", chs[1].url), listOf(text(R.id.chName), text(R.id.chNum), sc.currentUrl))
        assertTrue(shown(R.id.infoBar))
        key(KEYCODE_CHANNEL_DOWN)
        assertEquals(chs[0].name, cur())
        // An upward fling on the picture is the next channel.
        val pv = v<View>(R.id.playerView); val t = SystemClock.uptimeMillis()
        // Four touch points 10 ms apart, rising 300 px from y=500 to y=200, make a down, two moves
        // and an up.
        listOf(500f, 400f, 300f, 200f).forEachIndexed { i, y ->
            val act = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 3) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            pv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, act, 100f, y, 0))
        }
        assertEquals(chs[1].name, cur())
        // Last channel swaps back to the channel before the fling, chs[0].
        key(KEYCODE_LAST_CHANNEL)
        assertEquals(listOf(chs[0].name, chs[0].url), listOf(cur(), sc.currentUrl))

        // Typing 3 shows the number box with the third channel's name; 2 s of idle then commits it
        // and hides the box.
        key(KEYCODE_3)
        assertTrue(shown(R.id.numBox))
        assertEquals(listOf("3", chs[2].name), listOf(text(R.id.numDigits), text(R.id.numName)))
        idle(2000)
        assertEquals(listOf(chs[2].name, chs[2].url), listOf(cur(), sc.currentUrl))
        assertFalse(shown(R.id.numBox))
    }

    @Test
    fun numberEntryRefusesUnknownNumbersAndKeepsFourDigits() {
        val chs = open()
        // 9 names no channel: the box shows the no-such-channel text, and after the timeout the
        // current channel stays.
        key(KEYCODE_9)
        assertEquals(listOf("9", s(R.string.no_such_channel)), listOf(text(R.id.numDigits), text(R.id.numName)))
        idle(2000)
        assertEquals(chs[0].name, cur())
        assertFalse(shown(R.id.numBox))
        // Only four digits are kept, so the 5 is dropped. 1234 names no channel, so nothing
        // changes.
        key(KEYCODE_1, KEYCODE_2, KEYCODE_3, KEYCODE_4, KEYCODE_5)
        assertEquals("1234", text(R.id.numDigits))
        idle(2000)
        assertEquals(chs[0].name, cur())
        // The number pad counts too; a leading zero is no other channel.
        key(KEYCODE_NUMPAD_0, KEYCODE_NUMPAD_2)
        assertEquals(chs[1].name, text(R.id.numName))
        idle(2000)
        assertEquals(chs[1].name, cur())
    }

    @Test
    fun zappingWrapsAndGroupKeyPlaysTheGroupsFirstChannel() {
        val chs = open()
        // Down from the first channel wraps to the last one, number 6; up from there wraps back to
        // the first.
        key(KEYCODE_CHANNEL_DOWN)
        assertEquals(listOf(chs[5].name, "6"), listOf(cur(), text(R.id.chNum)))
        key(KEYCODE_CHANNEL_UP)
        assertEquals(chs[0].name, cur())
        // All → news → films: the films group's first channel plays.
        key(KEYCODE_PROG_GREEN, KEYCODE_PROG_GREEN)
        assertEquals(listOf(chs[2].group, chs[2].url), listOf(ChannelHolder.group, sc.currentUrl))
        // Inside the films group zapping stays in the group: two ups from its first channel come
        // back to chs[2].
        key(KEYCODE_CHANNEL_UP, KEYCODE_CHANNEL_UP)
        assertEquals(chs[2].name, cur())
    }

    @Test
    fun drawerPlaysChosenRowAndGuideListsProgrammes() {
        val chs = open()
        // Opened before any guide data has loaded, the guide shows its empty view; Epg.load then
        // reads the kept playlist text.
        v<View>(R.id.btnGuide).performClick()
        assertTrue(shown(R.id.programsWrap) && shown(R.id.programsEmpty))
        var loaded = false
        Epg.load(app, m3u) { loaded = true }
        waitUntil { loaded }

        // Switching to channels hides the guide. A row click in the drawer plays that channel and
        // closes the drawer.
        v<View>(R.id.btnChannels).performClick()
        assertTrue(shown(R.id.channelsWrap) && !shown(R.id.programsWrap))
        idle(100)
        row(R.id.drawer, 1)
        assertEquals(listOf(chs[1].name, chs[1].url), listOf(cur(), sc.currentUrl))
        assertFalse(shown(R.id.channelsWrap))

        v<View>(R.id.btnGuide).performClick()
        val progs = Epg.programs(chs[1])
        assertTrue(progs.isNotEmpty() && !shown(R.id.programsEmpty))
        assertEquals(progs.size, v<RecyclerView>(R.id.programList).adapter!!.itemCount)
        // An ended programme inside the archive days plays from its catch-up URL.
        val ended = progs.indexOfLast { it.stop <= System.currentTimeMillis() }
        v<RecyclerView>(R.id.programList).scrollToPosition(ended)
        idle(100)
        row(R.id.programList, ended)
        assertEquals(Catchup.url(chs[1], progs[ended]).substringBefore("&lutc"), sc.currentUrl.substringBefore("&lutc"))
        assertTrue(shown(R.id.controls) && !shown(R.id.programsWrap))
    }

    @Test
    fun catchUpPausesSeeksWithinTheProgrammeAndReturnsLive() {
        val now = System.currentTimeMillis()
        // A programme that ran from three hours ago to two hours ago, in ms, so it has ended and
        // lies inside chs[0]'s archive days.
        val p = Program(now - 3 * 3600_000, now - 2 * 3600_000, "")
        var url = ""
        // The URL is built inside the extras block, because open fills ChannelHolder.all before it
        // applies the block.
        val chs = open {
            url = Catchup.url(ChannelHolder.all[0], p)
            putExtra("url", url).putExtra("prog_start", p.start).putExtra("prog_stop", p.stop)
        }
        assertTrue(shown(R.id.controls) && shown(R.id.seek))
        assertEquals(url, sc.currentUrl)
        // The Pause label must show while the catch-up stream plays.
        idle(1000)   // the seek bar's tick shows the player's state
        assertEquals(s(R.string.pause), text(R.id.btnPlay))
        v<View>(R.id.btnPlay).performClick()
        assertEquals(s(R.string.resume), text(R.id.btnPlay))
        assertFalse(sc.player!!.playWhenReady)
        v<View>(R.id.btnPlay).performClick()
        assertEquals(s(R.string.pause), text(R.id.btnPlay))

        // Seeks stay inside 0..duration once the archive playlist is known.
        val pl = sc.player!!
        // Waits until the player reports the item as seekable before checking the seek buttons.
        waitUntil { pl.isCurrentMediaItemSeekable }
        val back = v<View>(R.id.btnBack); val fwd = v<View>(R.id.btnFwd)
        // Back from 0 stays at 0. Two forward steps and one back end at 30 s, so each step is 30
        // s: 0 → 30 → 60 → 30.
        back.performClick()
        assertEquals(0L, pl.currentPosition)
        fwd.performClick(); fwd.performClick(); back.performClick()
        assertEquals(30_000L, pl.currentPosition)
        // From 10 s before the end, a forward step would pass the end, so the position must land
        // within the last second.
        pl.seekTo(pl.duration - 10_000)
        fwd.performClick()
        assertTrue(pl.currentPosition in pl.duration - 1000..pl.duration)

        // Live returns to the channel's own URL, the badge shows the now text, and the seek bar
        // hides.
        v<View>(R.id.btnLive).performClick()
        assertEquals(chs[0].url, sc.currentUrl)
        assertEquals(s(R.string.now_badge), text(R.id.liveTxt))
        assertFalse(shown(R.id.seek))
    }

    @Test
    fun trackKeysWithoutTracksAndPictureSizeKept() {
        open()
        // With no subtitle or audio tracks in the stream, each track key only shows a toast saying
        // so.
        key(KEYCODE_S)
        assertEquals(s(R.string.subs_none), ShadowToast.getTextOfLatestToast())
        key(KEYCODE_MEDIA_AUDIO_TRACK)
        assertEquals(s(R.string.audio_none), ShadowToast.getTextOfLatestToast())

        // The default is fit. The zoom key moves to fill, then Z moves to zoom, and the mode is
        // saved, so the relaunched player starts in zoom. One more Z wraps to fit, which is stored
        // as 0.
        assertEquals(RESIZE_MODE_FIT, v<PlayerView>(R.id.playerView).resizeMode)
        key(KEYCODE_TV_ZOOM_MODE)
        assertEquals(RESIZE_MODE_FILL, v<PlayerView>(R.id.playerView).resizeMode)
        assertEquals(s(R.string.resize_stretch), ShadowToast.getTextOfLatestToast())
        key(KEYCODE_Z)
        relaunch()
        assertEquals(RESIZE_MODE_ZOOM, v<PlayerView>(R.id.playerView).resizeMode)
        key(KEYCODE_Z)
        assertEquals(listOf(RESIZE_MODE_FIT, 0), listOf(v<PlayerView>(R.id.playerView).resizeMode, Store.resizeMode(app)))
    }

    @Test
    fun nextTrackIndexStepsThroughOffAndWraps() {
        // Subtitles (with off): off → first → second → off; audio (without): last → first; none → -1.
        assertEquals(listOf(0, 1, -1), listOf(nextIndex(-1, 2, true), nextIndex(0, 2, true), nextIndex(1, 2, true)))
        assertEquals(listOf(0, 1, 0), listOf(nextIndex(-1, 2, false), nextIndex(0, 2, false), nextIndex(1, 2, false)))
        assertEquals(listOf(-1, -1), listOf(nextIndex(-1, 0, true), nextIndex(0, 0, false)))
    }

    @Test
    fun qrOverlayFollowsTheRemoteConfig() {
        open()
        // The QR overlay is a sibling of the player view, found in its parent by its tag.
        fun qr() = (v<View>(R.id.playerView).parent as ViewGroup).findViewWithTag<View>("tv_qr_overlay")
        fun gravity() = (qr().layoutParams as FrameLayout.LayoutParams).gravity
        // The default corner is bottom-start. After a fetch and a relaunch, qr_corner tr moves it
        // to top-end, and qr_on false removes it.
        assertEquals(Gravity.BOTTOM or Gravity.START, gravity())
        Stub.config(JSONObject("""{"overlay":{"qr_corner":"tr"}}"""))
        // fetch must report success before the relaunched screen can read the new values.
        assertTrue(RemoteConfig.fetch(app))
        relaunch()
        assertEquals(Gravity.TOP or Gravity.END, gravity())
        Stub.config(JSONObject("""{"overlay":{"qr_on":false}}"""))
        assertTrue(RemoteConfig.fetch(app))
        relaunch()
        assertNull(qr())
    }
}
