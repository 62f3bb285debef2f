/*
 * Covers the programme guide and logo loading. One test parses XMLTV-style XML with Epg.parse,
 * links channels to guide entries and checks now/next lookups across gaps. The other checks that
 * ImageLoader never puts an earlier request's logo on a reused ImageView. Both tests reach private
 * state through reflection: Epg's guide field is set directly from parse, and ImageLoader's thread
 * pool is read so the test can wait for its tasks.
 */
package store.televizia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.util.concurrent.ThreadPoolExecutor

class EpgTest : AppTest() {

    /**
     * Builds UTC epoch millis on the fixed day, e.g. at("10:30") is 10:30Z.
     */
    private fun at(hm: String) = Instant.parse("2024-01-01T$hm:00Z").toEpochMilli()

    @Test
    fun guideParsedAttachedAndNowNextAcrossGaps() {
        // "Two", listed out of order at 13:00 +0100, comes out as 12:00 UTC after "One", so
        // programmes are converted to UTC and sorted by start; times with no offset read as UTC;
        // of "One"'s two titles, the first is kept.
        val xml = """<tv><channel id="a.ge"><display-name>Alpha</display-name></channel>
            <channel id="b.ge"><display-name> Beta TV </display-name></channel>
            <programme start="20240101130000 +0100" stop="20240101140000 +0100" channel="a.ge"><title>Two</title></programme>
            <programme start="20240101100000" stop="20240101110000" channel="a.ge"><title>One</title><title>Uno</title></programme>
            <programme start="20240101150000 +0000" stop="20240101160000 +0000" channel="a.ge"><title>Three</title></programme>
            <programme start="20240101100000" stop="20240101120000" channel="b.ge"><title>B</title></programme></tv>"""
        // The parsed guide stands in for a loaded one.
        Epg::class.java.getDeclaredField("guide").apply { isAccessible = true }.set(Epg, Epg.parse(xml.byteInputStream()))
        val byId = Channel("Beta TV", "", "u1", "g", "a.ge")      // its tvg-id wins over its name
        val byName = Channel("beta tv", "", "u2", "g", "gone")    // unknown id: the display name
        val none = Channel("Gamma", "", "u3", "g")
        Epg.attach(listOf(byId, byName, none))
        // byName matches " Beta TV " despite the case and the spaces, and a channel matched by
        // neither tvg-id nor name gets an empty key.
        assertEquals(listOf("a.ge", "b.ge", ""), listOf(byId.epgKey, byName.epgKey, none.epgKey))

        val l = Epg.programs(byId)
        assertEquals(listOf("One", "Two", "Three"), l.map { it.title })
        assertEquals(listOf(at("10:00"), at("12:00"), at("15:00")), l.map { it.start })
        // The stop time is converted too: 14:00 +0100 becomes 13:00 UTC.
        assertEquals(at("13:00"), l[1].stop)

        assertEquals("One", Epg.now(byId, at("10:30"))?.title)
        assertEquals("Two", Epg.next(byId, at("10:30"))?.title)
        // 11:00 is One's stop, so a stop is exclusive; 14:00 falls between Two's end at 13:00 and
        // Three's start at 15:00.
        for (gap in listOf("11:00", "11:30", "14:00")) assertNull(Epg.now(byId, at(gap)))
        assertEquals("Two", Epg.next(byId, at("11:30"))?.title)
        assertEquals("Three", Epg.next(byId, at("14:00"))?.title)
        assertNull(Epg.now(byId, at("09:00")))
        assertEquals("One", Epg.next(byId, at("09:00"))?.title)
        // Past the last stop there is no next programme.
        assertNull(Epg.next(byId, at("16:00")))
        assertEquals("B", Epg.now(byName, at("11:30"))?.title)
        assertNull(Epg.now(none, at("10:30")))
    }

    /** Records every bitmap it is given. */
    class Rec(c: Context) : ImageView(c) {
        val set = ArrayList<Bitmap?>()
        /**
         * Every call is recorded, null included, so a clearing call would show up in the list too.
         */
        override fun setImageBitmap(bm: Bitmap?) { set += bm; super.setImageBitmap(bm) }
    }

    @Test
    fun logoOfAnOldRowNeverLandsOnTheReusedView() {
        val pool = ImageLoader::class.java.getDeclaredField("pool").apply { isAccessible = true }
            .get(ImageLoader) as ThreadPoolExecutor
        // A baseline count, so the wait below counts only this test's two loads.
        val done = pool.completedTaskCount
        val n = System.nanoTime()   // fresh URLs, not in the memory cache
        val a = "https://tv-portal.example/logo/ch1.png?$n"
        val b = "https://tv-portal.example/logo/ch2.png?$n"
        val iv = Rec(app)
        // Showing b on the same view right after a acts like a row reused for another channel
        // before a's load has finished.
        ImageLoader.show(a, iv, "A")
        ImageLoader.show(b, iv, "B")
        // Waits until both loads finish and the pool is idle, then runs the main looper so any
        // posted bitmap actually reaches a view.
        waitUntil { pool.completedTaskCount >= done + 2 && pool.activeCount == 0 && pool.queue.isEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        // Both logos loaded (now from the cache); only B's reached the view.
        val pa = Rec(app).also { ImageLoader.show(a, it, "A") }
        val pb = Rec(app).also { ImageLoader.show(b, it, "B") }
        // A fresh view shown a gets exactly one bitmap, proving a did load, while iv received only
        // b's bitmap, the same cached instance.
        assertNotNull(pa.set.single())
        assertEquals(listOf((pb.drawable as BitmapDrawable).bitmap), iv.set)
    }
}
