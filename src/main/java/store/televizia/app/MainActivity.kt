package store.televizia.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import store.televizia.app.databinding.ActivityMainBinding

// Main screen: groups, channel list, preview on the shared player, guide of the chosen channel.
class MainActivity : BaseActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var groupAdapter: GroupAdapter
    private lateinit var channelAdapter: ChannelAdapter
    private var programAdapter: ProgramAdapter? = null
    private var guideFor: Channel? = null   // channel whose programmes epgList holds
    private var restored = false            // last channel brought back once per screen
    private val handler = Handler(Looper.getMainLooper())
    private var clockR: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session there is nothing to show: back to the login form.
        val token = Session.token(this)
        if (token == null) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        groupAdapter = GroupAdapter(false) { selectGroup(it) }
        binding.groups.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.groups.adapter = groupAdapter
        channelAdapter = ChannelAdapter { ch, pos -> onChannel(ch, pos) }
        channelAdapter.onLong = { channelMenu(it) }
        binding.channels.layoutManager = LinearLayoutManager(this)
        binding.channels.adapter = channelAdapter
        binding.epgList.layoutManager = LinearLayoutManager(this)

        binding.btnLang.text = "🌐 " + Lang.names[Lang.codes.indexOf(Lang.current()).coerceAtLeast(0)]
        binding.btnLang.setOnClickListener { showLanguageDialog() }
        binding.btnKeys?.setOnClickListener { openKeys() }
        binding.btnFullscreen.setOnClickListener { openPlayer() }
        binding.btnLogout.setOnClickListener { logout() }

        // A fresh process starts in the group chosen last time.
        if (ChannelHolder.all.isEmpty()) Store.lastGroup(this)?.let { ChannelHolder.group = it }

        clockR = Ui.startClock(binding.clock, handler) {
            showGuide(ChannelHolder.getCurrent(), scroll = false)
            channelAdapter.refresh()
        }

        loadPlaylist(token)
        loadPlan(token)
        // The keys offer waits until no config dialog is on screen.
        Gate.check(this, done = { shown -> if (!shown) offerKeys() }) {}
    }

    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) return
        // The player screen borrows the shared player; take it back.
        val sc = StreamHub.get(this)
        binding.preview.player = sc.player
        listen(sc)
        if (sc.currentUrl.isEmpty()) {
            binding.previewLoading.visibility = View.GONE; binding.previewError.visibility = View.GONE
        } else sc.dispatchState()
        // The player may have switched channel or group meanwhile.
        if (ChannelHolder.all.isNotEmpty()) {
            showChannels()
            if (ChannelHolder.exactIndex >= 0) binding.channels.scrollToPosition(ChannelHolder.exactIndex)
        }
        showGuide(ChannelHolder.getCurrent())
    }

    override fun onPause() {
        if (::binding.isInitialized) {
            StreamHub.peek()?.unlisten(this)
            // Lets go of the video surface so the player screen can take it.
            binding.preview.player = null
        }
        super.onPause()
    }

    override fun onDestroy() {
        clockR?.let { handler.removeCallbacks(it) }
        if (::binding.isInitialized) {
            StreamHub.peek()?.let { sc -> sc.unlisten(this); if (isFinishing) sc.detachVideo() }
            binding.preview.player = null
        }
        super.onDestroy()
    }

    // === Playlist: the saved copy at once, then the portal's ===
    private fun loadPlaylist(token: String) {
        val saved = Store.loadM3u(this)
        if (saved != null) showM3u(saved)
        binding.status.text = getString(R.string.channels_loading)
        Thread {
            val r = Api.playlist(token)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                when {
                    r.ok -> {
                        binding.status.text = getString(if (Device.tv(this)) R.string.status_land else R.string.status_portrait)
                        // The same text as the saved copy changes nothing on screen.
                        if (r.body != saved) { Store.saveM3u(this, r.body); showM3u(r.body) }
                    }
                    r.denied -> dropChannels(r.message)
                    // No connection: the saved list stays.
                    else -> binding.status.text = r.message
                }
            }
        }.start()
    }

    private fun showM3u(text: String) {
        val chs = M3u.parse(text)
        ChannelHolder.all = chs
        Epg.attach(chs)
        // The current channel is mapped into the new list (its URL may have changed).
        ChannelHolder.getCurrent()?.let { cur -> ChannelHolder.setCurrent(ChannelHolder.equivalentIn(cur, chs) ?: cur) }
        showChannels()
        if (!restored) { restored = true; restoreLast() }
        Epg.load(this, text) {
            if (isFinishing || isDestroyed) return@load
            channelAdapter.refresh()
            showGuide(ChannelHolder.getCurrent())
        }
    }

    // Refused playlist: the server's message, no channels, no saved copy.
    private fun dropChannels(msg: String) {
        binding.status.text = msg
        // An empty file reads as no saved copy; last group and channel stay for later.
        Store.saveM3u(this, "")
        ChannelHolder.all = emptyList(); ChannelHolder.list = emptyList(); ChannelHolder.setCurrent(null)
        groupAdapter.submit(emptyList(), "")
        channelAdapter.submit(emptyList())
        showGuide(null)
    }

    // === Groups and the channel list ===
    private fun showChannels() {
        val keys = ChannelHolder.groups(this)
        // A group that is gone (or favourites emptied) falls back to all.
        val g = ChannelHolder.group.takeIf { it in keys } ?: Lang.ALL
        ChannelHolder.group = g
        ChannelHolder.list = ChannelHolder.channelsOf(this, g)
        groupAdapter.submit(keys, g)
        channelAdapter.submit(ChannelHolder.list)
        ChannelHolder.getCurrent()?.let { channelAdapter.select(it.url) }
    }

    private fun selectGroup(g: String) {
        ChannelHolder.group = g
        Store.setLastGroup(this, g)
        showChannels()
        binding.channels.scrollToPosition(ChannelHolder.exactIndex.coerceAtLeast(0))
    }

    // The last channel comes back selected and playing in the preview.
    private fun restoreLast() {
        val url = Store.lastUrl(this) ?: return
        val i = ChannelHolder.list.indexOfFirst { it.url == url }
        if (i < 0) return
        choose(ChannelHolder.list[i], i)
        binding.channels.scrollToPosition(i)
    }

    // === Channel rows ===
    private fun onChannel(ch: Channel, pos: Int) {
        // A second choice of the playing channel opens it full screen.
        if (StreamHub.get(this).currentUrl == ch.url) {
            ChannelHolder.setCurrent(ch); ChannelHolder.markPos(pos); openPlayer(); return
        }
        choose(ch, pos)
    }

    private fun choose(ch: Channel, pos: Int) {
        ChannelHolder.setCurrent(ch); ChannelHolder.markPos(pos)
        Store.setLastUrl(this, ch.url)
        channelAdapter.select(ch.url)
        val sc = StreamHub.get(this)
        binding.preview.player = sc.ensurePlayer()
        listen(sc)
        sc.play(ch.url)
        showGuide(ch)
    }

    private fun listen(sc: StreamController) {
        sc.listen(this,
            loading = { binding.previewLoading.visibility = View.VISIBLE; binding.previewError.visibility = View.GONE },
            playing = { binding.previewLoading.visibility = View.GONE; binding.previewError.visibility = View.GONE },
            failed = {
                binding.previewLoading.visibility = View.GONE
                binding.previewError.text = sc.diag()
                binding.previewError.visibility = View.VISIBLE
            })
        // A rebuilt engine goes straight into the preview.
        sc.onRebuilt = { binding.preview.player = it }
    }

    // Favourite / hide / show all hidden, from a long press.
    private fun channelMenu(ch: Channel) {
        val labels = ArrayList<String>()
        val acts = ArrayList<() -> Unit>()
        labels.add((if (UserLists.isFav(this, ch)) "☑ " else "☐ ") + getString(R.string.act_fav))
        acts.add { UserLists.toggleFav(this, ch) }
        labels.add(getString(R.string.act_hide))
        acts.add { UserLists.hide(this, ch) }
        val n = UserLists.hiddenCount(this)
        if (n > 0) { labels.add("დამალულების ჩვენება ($n)"); acts.add { UserLists.unhideAll(this) } }
        AlertDialog.Builder(this)
            .setTitle(ch.name)
            .setItems(labels.toTypedArray()) { _, which -> acts[which](); showChannels() }
            .show()
    }

    // === Guide: now/next with progress, the programme list scrolled to the live one ===
    private fun showGuide(ch: Channel?, scroll: Boolean = true) {
        if (ch == null) {
            binding.nowName.text = ""; binding.epgNow.text = ""; binding.epgNext.text = ""
            binding.epgProgress.progress = 0
            programAdapter?.submit(emptyList()); guideFor = null
            return
        }
        binding.nowName.text = ch.name
        val now = Epg.now(ch)
        val next = Epg.next(ch)
        binding.epgNow.text = now?.let { Ui.timeOf(it.start) + "  " + it.title } ?: getString(R.string.no_program)
        binding.epgNext.text = next?.let { getString(R.string.next_fmt, Ui.timeOf(it.start) + "  " + it.title) } ?: ""
        binding.epgProgress.progress = Ui.progressOf(now)
        // canPlay is bound to the channel, so another channel gets its own adapter.
        var pa = programAdapter
        if (pa == null || guideFor !== ch) {
            pa = ProgramAdapter(onClick = ::openProgram, canPlay = { p -> Catchup.canPlay(ch, p) })
            binding.epgList.adapter = pa
            programAdapter = pa; guideFor = ch
        }
        pa.submit(Epg.programs(ch))
        if (scroll) binding.epgList.scrollToPosition(pa.liveIndex())
    }

    // An ended programme inside the archive plays from Catchup; the live one opens the player.
    private fun openProgram(p: Program) {
        val ch = guideFor ?: return
        val now = System.currentTimeMillis()
        if (p.stop <= now && Catchup.canPlay(ch, p)) {
            startActivity(Intent(this, PlayerActivity::class.java)
                .putExtra("url", Catchup.url(ch, p))
                .putExtra("prog_start", p.start)
                .putExtra("prog_stop", p.stop))
        } else if (now >= p.start && now < p.stop) openPlayer()
    }

    // === Plan, keys, player, logout ===
    private fun loadPlan(token: String) {
        binding.planInfo.text = Session.plan(this)
        Thread {
            val t = Api.planText(token)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (t != null) { Session.setPlan(this, t); binding.planInfo.text = t }
            }
        }.start()
    }

    // A TV without trained keys is offered the training once.
    private fun offerKeys() {
        if (!Device.tv(this) || KeyMap.customized(this)) return
        // Kept apart from Store's prefs, which logout clears.
        val prefs = getSharedPreferences("tv_main", MODE_PRIVATE)
        if (prefs.getBoolean("keys_offered", false)) return
        prefs.edit().putBoolean("keys_offered", true).apply()
        AlertDialog.Builder(this)
            .setTitle(R.string.keys_offer_title)
            .setMessage(R.string.keys_offer_msg)
            .setPositiveButton(R.string.keys_offer_yes) { _, _ -> openKeys() }
            .setNegativeButton(R.string.later_btn, null)
            .show()
    }

    private fun openKeys() { startActivity(Intent(this, KeysActivity::class.java)) }

    private fun openPlayer() {
        if (ChannelHolder.getCurrent() == null) return
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    private fun logout() {
        StreamHub.peek()?.unlisten(this)
        binding.preview.player = null
        StreamHub.release()
        Session.clear(this)
        Store.clear(this)
        ChannelHolder.reset()
        // Clearing the task keeps Back from returning here.
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
