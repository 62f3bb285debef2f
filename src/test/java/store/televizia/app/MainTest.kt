/*
 * Runs MainActivity under Robolectric against Stub's portal, which serves six channels in three
 * groups, along with guide data. The helper open signs in, launches the screen and waits for the
 * six rows. The helper laid measures and lays out a RecyclerView at 1000×2000 so that
 * findViewHolderForAdapterPosition returns bound rows, and row builds on it. App-wide objects such
 * as ChannelHolder, StreamHub, Store and Session are read directly to see what a click changed.
 * The helper started pops the class name of the next started intent.
 */
package store.televizia.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

class MainTest : AppTest() {

    /** Signed in, main screen open, the portal's six channels listed. */
    private fun open(): MainActivity {
        signIn()
        val a = launch(MainActivity::class.java).get()
        waitUntil { list(a, R.id.channels).adapter!!.itemCount == 6 }
        return a
    }

    private fun list(a: Activity, id: Int): RecyclerView = a.findViewById(id)

    /** The list laid out, so its rows are bound. */
    private fun laid(a: Activity, id: Int) = list(a, id).apply {
        // Without a size the list may have no bound rows to return; an exact measure and layout
        // bind the rows that fit into 1000×2000 px.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    /**
     * Lays the list out again on each call, then takes the holder at pos; the !! fails the test
     * when that row is not bound.
     */
    private fun row(a: Activity, id: Int, pos: Int) = laid(a, id).findViewHolderForAdapterPosition(pos)!!
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Class name of the next started intent, or null when nothing was started.
     */
    private fun started() = nextStarted()?.component?.className

    @Test
    fun channelsSavedCopyFirstThenPortalGroupsAndRefusal() {
        signIn()
        // A saved one-channel playlist in group X goes in first. Only create() runs, so the list
        // can be checked before any portal answer.
        Store.saveM3u(app, "#EXTM3U\n#EXTINF:-1 group-title=\"X\",Saved\nhttps://tv-portal.example/live/ch1/1/index.m3u8\n")
        val c = Robolectric.buildActivity(MainActivity::class.java).create()
        val a = c.get()
        assertEquals(1, list(a, R.id.channels).adapter!!.itemCount)   // the saved copy, before any answer
        // The remaining lifecycle steps let the portal answer replace the saved copy with six
        // channels.
        c.start().postCreate(null).resume().visible()
        waitUntil { list(a, R.id.channels).adapter!!.itemCount == 6 }
        // Row 5 is the sixth channel: its number text is 6, because numbers count from 1.
        val last = row(a, R.id.channels, 5) as ChannelAdapter.VH
        assertEquals("6", last.b.num.text.toString())
        assertEquals("Sport Extra", last.b.name.text.toString())
        waitUntil { last.b.logo.drawable != null }   // its logo from the portal
        // The portal answer is stored as well, replacing the saved copy.
        assertTrue(Store.loadM3u(app)!!.contains("Sport Extra"))
        // All, then each group in playlist order.
        assertEquals(listOf(Lang.group(Lang.ALL), "საინფორმაციო", "ფილმები", "სპორტი"),
            (0..3).map { ((row(a, R.id.groups, it) as GroupAdapter.VH).tv.text.toString()) })
        // Group row 2 is the films group: only its two channels stay in ChannelHolder.list and in
        // the adapter.
        row(a, R.id.groups, 2).itemView.performClick()
        assertEquals(listOf("კინო ერთი", "Movie Plus"), ChannelHolder.list.map { it.name })
        assertEquals(2, list(a, R.id.channels).adapter!!.itemCount)

        // The token is unknown to the portal now: its own text, no channels, no saved copy.
        Stub.call("reset")
        val b = launch(MainActivity::class.java).get()
        waitUntil { text(b, R.id.status) == "სესია არ არის ნაპოვნი" }
        assertEquals(0, list(b, R.id.channels).adapter!!.itemCount)
        assertEquals(0, list(b, R.id.groups).adapter!!.itemCount)
        assertNull(Store.loadM3u(app))
    }

    @Test
    fun previewPlaysChoiceSecondChoiceOpensPlayerLastComesBack() {
        // A first click on a channel only previews it: StreamHub's player plays its URL in the
        // preview view, the loading view shows, and nothing is started.
        val a = open()
        row(a, R.id.groups, 2).itemView.performClick()
        row(a, R.id.channels, 1).itemView.performClick()
        val ch = ChannelHolder.list[1]
        val sc = StreamHub.peek()!!
        assertEquals(ch.url, sc.currentUrl)
        assertSame(sc.player, a.findViewById<PlayerView>(R.id.preview).player)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.previewLoading).visibility)
        assertNull(started())
        // A click on the channel already being previewed opens PlayerActivity.
        row(a, R.id.channels, 1).itemView.performClick()
        assertEquals(PlayerActivity::class.java.name, started())

        // The next start of the app: group and channel come back, playing.
        StreamHub.release(); ChannelHolder.reset()
        launch(MainActivity::class.java)
        assertEquals("ფილმები", ChannelHolder.group)
        assertEquals("Movie Plus", ChannelHolder.getCurrent()!!.name)
        assertEquals(ch.url, StreamHub.peek()!!.currentUrl)
    }

    /** Chooses channel row [pos] and waits for its guide. */
    private fun guide(a: MainActivity, pos: Int): Pair<Channel, ProgramAdapter> {
        // The guide list fills in the background once a channel is chosen; the wait is for its
        // first item.
        row(a, R.id.channels, pos).itemView.performClick()
        waitUntil { (list(a, R.id.epgList).adapter?.itemCount ?: 0) > 0 }
        return ChannelHolder.getCurrent()!! to list(a, R.id.epgList).adapter as ProgramAdapter
    }

    @Test
    fun guideShowsNowNextAndMarksLiveProgramme() {
        val a = open()
        val (ch, pa) = guide(a, 1)   // News Two: no tvg-id, found by its display name
        // Epg.now must be the programme whose span holds the current time, with start inclusive
        // and stop exclusive.
        val now = Epg.now(ch)!!
        val t = System.currentTimeMillis()
        assertTrue(now.start <= t && t < now.stop)
        assertEquals("News Two", text(a, R.id.nowName))
        assertTrue(text(a, R.id.epgNow).endsWith(now.title))
        assertTrue(text(a, R.id.epgNext).contains(Epg.next(ch)!!.title))
        // liveIndex is the position of the running programme: its row shows the badge, and the
        // next row does not.
        val live = pa.liveIndex()
        val vh = row(a, R.id.epgList, live) as ProgramAdapter.VH
        assertEquals(now.title, vh.b.pTitle.text.toString())
        assertEquals(View.VISIBLE, vh.b.pBadge.visibility)
        assertEquals(View.GONE, (row(a, R.id.epgList, live + 1) as ProgramAdapter.VH).b.pBadge.visibility)
    }

    /** Clicks the programme that ended last on channel row [pos]'s guide. */
    private fun clickEnded(a: MainActivity, pos: Int): Pair<Channel, Program> {
        val (ch, pa) = guide(a, pos)
        // The row just before the live one is the last ended programme; scrolling there first lets
        // it be bound.
        val i = pa.liveIndex() - 1
        list(a, R.id.epgList).scrollToPosition(i)
        row(a, R.id.epgList, i).itemView.performClick()
        return ch to Epg.programs(ch)[i]
    }

    @Test
    fun endedProgrammePlaysFromArchiveOnlyOnArchiveChannel() {
        val a = open()
        val (ch, p) = clickEnded(a, 0)   // 7 archive days
        // A click on an ended programme on a channel with archive days opens the player on the
        // channel URL plus utc set to the start in seconds. For example, a start of 1700000000000
        // ms gives utc=1700000000. Start and stop are also passed as extras in ms.
        val i = nextStarted()!!
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertTrue(i.getStringExtra("url")!!.startsWith(ch.url + "?utc=" + p.start / 1000 + "&"))
        assertEquals(p.start, i.getLongExtra("prog_start", 0))
        assertEquals(p.stop, i.getLongExtra("prog_stop", 0))

        // The same click on channel row 2, which has no archive days, starts nothing.
        assertEquals(0, clickEnded(a, 2).first.recDays)   // no archive
        assertNull(started())
    }

    /** Long press on channel row [pos], then menu item [item]. */
    private fun menu(a: MainActivity, pos: Int, item: Int) {
        // A long press opens an AlertDialog list, the item index picks the action, and idle runs
        // what the click posts.
        row(a, R.id.channels, pos).itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun favouriteAddsGroupHideRemovesRowShowHiddenRestores() {
        val a = open()
        // Item 0 on row 0 makes a favourite: a favourites group appears right after All, and the
        // row's name gets a star prefix.
        menu(a, 0, 0)
        assertEquals(Lang.group(Lang.FAV), (row(a, R.id.groups, 1) as GroupAdapter.VH).tv.text.toString())
        assertEquals("★ პირველი არხი", (row(a, R.id.channels, 0) as ChannelAdapter.VH).b.name.text.toString())
        // Item 1 hides row 1, News Two, from the list, so 5 rows remain.
        menu(a, 1, 1)
        assertEquals(5, list(a, R.id.channels).adapter!!.itemCount)
        assertTrue(ChannelHolder.list.none { it.name == "News Two" })
        // Item 2 brings hidden channels back, so all 6 rows return.
        menu(a, 0, 2)
        assertEquals(6, list(a, R.id.channels).adapter!!.itemCount)
    }

    @Test
    fun planShowsPortalText() {
        signIn()
        val a = launch(MainActivity::class.java).get()
        // The plan text arrives with the portal answer; it is shown on screen and also kept in
        // Session.
        waitUntil { text(a, R.id.planInfo).isNotEmpty() }
        assertTrue(text(a, R.id.planInfo).contains("სტანდარტი"))
        assertEquals(text(a, R.id.planInfo), Session.plan(app))
    }

    @Test
    fun logoutClearsStateReleasesPlayerOpensLogin() {
        val a = open()
        // A channel is chosen first, so that a player exists for logout to release.
        row(a, R.id.channels, 0).itemView.performClick()
        a.findViewById<View>(R.id.btnLogout).performClick()
        assertNull(Session.token(app))
        assertNull(Store.loadM3u(app))
        assertNull(Store.lastUrl(app))
        assertNull(StreamHub.peek())
        assertTrue(ChannelHolder.all.isEmpty())
        assertEquals(LoginActivity::class.java.name, started())
        assertTrue(a.isFinishing)
    }

    @Test
    @Config(qualifiers = "television")
    fun tvOffersKeysOnceButtonsOpenKeysAndPlayer() {
        signIn()
        val a = launch(MainActivity::class.java).get()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.keys_offer_msg), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()   // the dialog hands its click on through a message
        assertEquals(KeysActivity::class.java.name, started())
        a.findViewById<View>(R.id.btnKeys).performClick()
        assertEquals(KeysActivity::class.java.name, started())
        // Full screen does nothing until a channel is chosen; once row 0 is chosen, it opens the
        // player.
        a.findViewById<View>(R.id.btnFullscreen).performClick()
        assertNull(started())   // no channel chosen yet
        waitUntil { list(a, R.id.channels).adapter!!.itemCount == 6 }
        row(a, R.id.channels, 0).itemView.performClick()
        a.findViewById<View>(R.id.btnFullscreen).performClick()
        assertEquals(PlayerActivity::class.java.name, started())

        // A second start: once the screen's background work is over, no offer again.
        val before = Thread.getAllStackTraces().keys
        launch(MainActivity::class.java)
        waitUntil { Thread.getAllStackTraces().keys.none { it !in before && it.name.startsWith("Thread-") && it.isAlive } }
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is still the first offer, so the offer appeared only once.
        assertSame(d, ShadowDialog.getLatestDialog())
    }
}
