/*
 * Checks the app's plain rules against fixed inputs: M3U parsing and guide-URL extraction, the
 * catch-up window and archive URLs, time and progress text, dotted-path lookups in the cached
 * remote config, current-channel matching, favourite and hidden lists, and the Api's refusals and
 * plan text. Each test starts from the stub reset and the singleton clearing that AppTest runs
 * before it.
 */
package store.televizia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date

class RulesTest : AppTest() {

    @Test
    fun m3uTakesNamesAndAttributesAndResetsAfterEachUrl() {
        // The input has a BOM before the first entry, a comma inside a quoted group, an entry with
        // an empty name after the comma and an unquoted tvg-rec, a URL padded with spaces, a blank
        // line, and a bare URL with no #EXTINF line.
        val l = M3u.parse("\uFEFF#EXTINF:-1 tvg-id=\"e1\" tvg-name=\"Tvg\" tvg-logo=\"L\" group-title=\"A, B\" " +
            "catchup-days=\"5\",Real\nhttp://h/1\n#EXTINF:-1 tvg-name=\"Only\" tvg-rec=3,\n  http://h/2 \n\nhttp://h/3\n")
        // The name after the comma wins over tvg-name, but an empty one falls back to it. A
        // missing group becomes the default group, and the padded URL is trimmed. The bare third
        // URL gets the default name and none of the second entry's attributes.
        assertEquals(listOf(Channel("Real", "L", "http://h/1", "A, B", "e1", 5), Channel("Only", "", "http://h/2", "სხვა", "", 3),
            Channel(Lang.s(R.string.channel_default), "", "http://h/3", "სხვა")), l)

        // The x-tvg-url list is split on commas and trimmed, and only http and https entries are
        // kept, so the ftp one is dropped.
        val head = "#EXTM3U x-tvg-url=\"https://a/g.xml, ftp://b/g.xml,http://c/g.gz\""
        // The header is looked for only near the top: on the fifth line, after a BOM, it is found,
        // and on the sixth it is not.
        assertEquals(listOf("https://a/g.xml", "http://c/g.gz"), M3u.epgUrls("\n\n\n\n\uFEFF$head\n#EXTINF:-1,A"))
        assertEquals(emptyList<String>(), M3u.epgUrls("\n\n\n\n\n$head"))
    }

    @Test
    fun catchupWindowAndUrlTemplates() {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        val ch = Channel("A", "", "http://h/live/ch.m3u8?k=1", "G", recDays = 30)
        fun can(c: Channel, start: Long) = Catchup.canPlay(c, Program(start, start + 1_800_000, "p"))
        // With recDays 30, a programme 26 days back can play but one 31 days back cannot. A
        // programme that has not started cannot play, and neither can any programme when recDays
        // is 0.
        assertEquals(listOf(true, false, false, false),
            listOf(can(ch, now - 26 * day), can(ch, now - 31 * day), can(ch, now + 60_000), can(ch.copy(recDays = 0), now - 3_600_000)))

        val p = Program(1_000_000, 4_600_000, "p")
        // The default archive URL adds utc as the start in seconds (1_000_000 ms gives 1000) and
        // lutc. It joins them with & when the URL already has a query, and with ? when it has
        // none.
        assertTrue(Catchup.url(ch, p).matches(Regex("http://h/live/ch\\.m3u8\\?k=1&utc=1000&lutc=\\d+")))
        assertTrue(Catchup.url(ch.copy(url = "http://h/a.m3u8"), p).startsWith("http://h/a.m3u8?utc=1000&lutc="))
        RemoteConfig.store(app, JSONObject("""{"urls":{"catchup":"{base}/arch-{start}-{duration}.m3u8"}}"""))
        // With the remote template, {base} is the URL up to its last slash, {start} is 1000 and
        // {duration} is (4_600_000 − 1_000_000) / 1000 = 3600 seconds.
        assertEquals("http://h/live/arch-1000-3600.m3u8", Catchup.url(ch, p))
    }

    @Test
    fun seekTextAndProgramProgress() {
        val now = System.currentTimeMillis()
        // 3_725_000 ms is 3725 s, which gives 1:02:05. An hour part appears only when it is
        // non-zero, and a negative time shows as 0:00.
        assertEquals(listOf("1:02:05", "1:05", "0:00"), listOf(3_725_000L, 65_000L, -5_000L).map { Ui.mmss(it) })
        // Half elapsed gives 50 and an ended programme gives 100. A zero-length programme and a
        // null both give 0.
        assertEquals(listOf(50, 100, 0, 0), listOf(Program(now - 1_800_000, now + 1_800_000, ""), Program(now - 9, now - 1, ""),
            Program(now, now, ""), null).map { Ui.progressOf(it) })
    }

    @Test
    fun remoteConfigPathsFallBackToDefaults() {
        RemoteConfig.store(app, JSONObject("""{"a":{"b":{"s":"x","n":null,"t":true}},"i":"many","urls":{"epg":" "}}"""))
        RemoteConfig.init(app)   // read back from the cache
        // The default is returned for a missing leaf, a missing middle key, a JSON null and a path
        // that runs through a string.
        assertEquals(listOf("x", "d", "d", "d", "d"),
            listOf("a.b.s", "a.b.gone", "a.z.s", "a.b.n", "i.x").map { RemoteConfig.s(it, "d") })
        assertEquals(7, RemoteConfig.i("i", 7))
        // For a true value, a string value and a null, the default of true gives true.
        assertTrue(RemoteConfig.b("a.b.t", false) && RemoteConfig.b("a.b.s", true) && RemoteConfig.b("a.b.n", true))
        assertEquals("", RemoteConfig.epgUrl())
    }

    @Test
    fun channelHolderFindsCurrentByWiderMatches() {
        val l = listOf(Channel("A", "", "u1", "G1", "ea"), Channel("A", "", "u2", "G2", "eb"),
            Channel("C", "", "u3", "G1"), Channel("C", "", "u4", "G2"))
        ChannelHolder.list = l
        fun at(cur: Channel): Int { ChannelHolder.setCurrent(cur); return ChannelHolder.exactIndex }
        // The marked position 3 is stale: setCurrent still finds l[0] at 0 and moves the
        // remembered position there.
        ChannelHolder.markPos(3)
        assertEquals(0, at(l[0]))   // stale position
        assertEquals(0, ChannelHolder.lastPos())
        val byUrl = Channel("A", "", "u2", "G9")
        val byEpg = Channel("A", "", "new", "G1", "eb")
        val byGroup = Channel("C", "", "new", "G2")
        // Matching goes by URL first, then by EPG id, then by name with group. So byEpg lands on
        // l[1] through "eb" even though its group G1 points at l[0].
        assertEquals(listOf(1, 1, 3), listOf(byUrl, byEpg, byGroup).map { at(it) })
        assertEquals(listOf(l[1], l[1], l[3]), listOf(byUrl, byEpg, byGroup).map { ChannelHolder.equivalentIn(it, l) })

        val gone = Channel("Z", "", "z", "G1")
        assertNull(ChannelHolder.equivalentIn(gone, l))
        ChannelHolder.markPos(2)
        // With no match, exactIndex is -1 but index falls back to the marked position. A mark of
        // 9, outside the list, gives -1.
        assertEquals(listOf(-1, 2), listOf(at(gone), ChannelHolder.index))
        ChannelHolder.markPos(9)
        assertEquals(-1, ChannelHolder.index)
    }

    @Test
    fun userListsToggleHideAndKeepThem() {
        val ch = Channel("A", "", "u", "G")
        // Clearing the cached fields makes the next read load the lists from storage again, so
        // these checks prove that changes were saved.
        fun fresh() = listOf("favs", "hid").forEach {
            UserLists.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(UserLists, null)
        }
        assertEquals(listOf(true, false, true), List(3) { UserLists.toggleFav(app, ch) })
        UserLists.hide(app, ch)
        fresh()
        assertTrue(UserLists.isHidden(app, ch.copy(url = "other")))
        // The third toggle made the channel a favourite, but after it is hidden and the lists are
        // reloaded it is no longer one.
        assertFalse(UserLists.isFav(app, ch))
        UserLists.unhideAll(app)
        fresh()
        assertEquals(0, UserLists.hiddenCount(app))
    }

    @Test
    fun apiRefusesWithoutPackageAndFormatsThePlan() {
        assertEquals(Lang.s(R.string.err_no_package), Api.login(Stub.USER, Stub.PASS).message)
        val refused = Api.playlist("no-such-token")
        assertTrue(refused.denied && !refused.ok)
        assertEquals("სესია არ არის ნაპოვნი", refused.message)   // the server's own text
        assertNull(Api.planText("no-such-token"))

        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // The expected text is built before and after sign-in, so crossing a minute boundary
        // during the call still matches one of them.
        val until = { "📦 სტანდარტი · " + Lang.s(R.string.valid_until) + " " + fmt.format(Date(System.currentTimeMillis() + 30 * 86_400_000L)) }
        val before = until()
        signIn()
        val plan = Api.planText(Session.token(app)!!)
        assertTrue(plan, plan == before || plan == until())
    }
}
