/*
 * Drives LoginActivity under Robolectric against Stub, which each test steers with calls such as
 * grant, config, delay, confirm, expire and reset, and whose request log shows which requests the
 * screen has made. Each test launches the screen and acts on its views. It then waits for
 * background answers with waitUntil or, where the screen polls its pairing code, with pollUntil,
 * which moves the main looper's clock forward 3 s per round. Every login path ends in
 * assertMainOpened: the activity finishes, the next started intent names MainActivity, and a
 * session token is stored.
 */
package store.televizia.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Locale

class LoginTest : AppTest() {

    @Test
    fun startShowsFormOrMainScreenWithSavedToken() {
        // With no saved session the form stays up: the login button is visible and no other
        // activity is started.
        val a = launch(LoginActivity::class.java).get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnLogin).visibility)
        assertEquals(null, nextStarted())

        // With a token saved, the next launch skips the form before any input: it starts
        // MainActivity and is already finishing.
        Session.save(app, "saved-token", "X")
        val b = launch(LoginActivity::class.java).get()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(b.isFinishing)
    }

    @Test
    fun passwordLogin() {
        val a = launch(LoginActivity::class.java).get()
        val btn = a.findViewById<Button>(R.id.btnLogin)
        val status = a.findViewById<TextView>(R.id.status)
        // Fills both fields and clicks, then waits for the button to be enabled again, which marks
        // the end of the request, before reading the status text. The email gets a leading space,
        // so the last case also shows that a padded address still reaches the account.
        fun login(pass: String, msg: Int) {
            a.findViewById<EditText>(R.id.email).setText(" " + Stub.USER)
            a.findViewById<EditText>(R.id.password).setText(pass)
            btn.performClick()
            waitUntil { btn.isEnabled }
            assertEquals(a.getString(msg), status.text.toString())
        }
        // Three outcomes in order: an empty password gives the fill-all text, a wrong one the
        // bad-credentials text, and the right one the no-package text until the account is
        // granted.
        login("", R.string.fill_all)
        login("wrong", R.string.err_bad_credentials)
        login(Stub.PASS, R.string.err_no_package)
        // The fields still hold the right credentials, so after the grant a plain click is enough.
        Stub.grant()
        btn.performClick()
        assertMainOpened(a)
    }

    @Test
    fun tvCodeConfirmedOnPortalPage() {
        // Granted up front, so the confirmation below ends in a login rather than in the
        // no-package text.
        Stub.grant()
        val a = launch(LoginActivity::class.java).get()
        a.findViewById<View>(R.id.btnTv).performClick()
        val tvCode = a.findViewById<TextView>(R.id.tvCode)
        // The code is shown as two groups of four capital letters joined by a dash, e.g.
        // ABCD-EFGH; the page below takes it without the dash.
        waitUntil { tvCode.text.matches(Regex("[A-Z]{4}-[A-Z]{4}")) }
        assertNotNull(a.findViewById<ImageView>(R.id.qrImage).drawable)
        // Waiting for the first pair_check in the log makes sure the screen's polling has begun
        // before the code is confirmed.
        firstPollAnswered()
        // The phone's browser signs in on the page the QR names.
        val page = URL("https://tv-portal.example/public/pair.php?code=" + tvCode.text.toString().replace("-", ""))
        // This form post plays the phone's part: it sends the credentials for the code, and a 200
        // answer means the portal accepted them.
        val c = page.openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write("email=${Stub.USER}&password=${Stub.PASS}".toByteArray()) }
        assertEquals(200, c.responseCode)
        // The screen learns of the confirmation only on a later poll, so the clock is advanced in
        // 3 s steps until the activity finishes.
        pollUntil { a.isFinishing }
        assertMainOpened(a)
    }

    @Test
    fun pairCodeErrors() {
        val a = launch(LoginActivity::class.java).get()
        a.findViewById<View>(R.id.btnTv).performClick()
        val tvCode = a.findViewById<TextView>(R.id.tvCode)
        // Length 9 is the dashed form: eight letters plus the dash.
        waitUntil { tvCode.text.length == 9 }
        firstPollAnswered()
        // Expires the code shown on screen at Stub, so the next poll must report the expired text.
        Stub.call("expire?code=" + tvCode.text)
        val tvStatus = a.findViewById<TextView>(R.id.tvStatus)
        pollUntil { tvStatus.text == a.getString(R.string.err_expired) }

        // From here on PairApi is called directly, with no screen. A fresh code confirmed by an
        // account without a package reports the no-package text. After the grant the same code
        // gives OK once, and a further check finds it used. An unknown code gets the invalid-code
        // text.
        val code = PairApi.start().code
        Stub.call("confirm?code=$code&email=${Stub.USER}")
        assertEquals(a.getString(R.string.err_no_package), PairApi.check(code).message)
        Stub.grant()
        assertEquals(PairState.OK, PairApi.check(code).state)
        assertEquals(a.getString(R.string.err_used), PairApi.check(code).message)
        assertEquals(a.getString(R.string.err_invalid_code), PairApi.check("NOSUCHCD").message)
    }

    @Test
    fun newPairingTakesOverFromACheckStillInFlight() {
        // From here on Stub answers each request 1 s late, so the first code's check is still
        // pending when the second pairing begins.
        Stub.call("delay?s=1")
        val a = launch(LoginActivity::class.java).get()
        val tvCode = a.findViewById<TextView>(R.id.tvCode)
        a.findViewById<View>(R.id.btnTv).performClick()
        waitUntil { tvCode.text.length == 9 }
        val first = tvCode.text.toString()
        a.findViewById<View>(R.id.btnTv).performClick()   // the first code's check is still at the stub
        waitUntil { tvCode.text.length == 9 && tvCode.text.toString() != first }
        val code = tvCode.text.toString().replace("-", "")
        // Counts the checks sent for the second code only, read from Stub's log.
        fun checks() = Regex("pair_check&code=$code").findAll(Stub.log()).count()
        // Waits until the first code's check has reached Stub and exactly one check for the second
        // code has gone out.
        waitUntil { "code=" + first.replace("-", "") in Stub.log() && checks() == 1 }
        Thread.sleep(500)   // both pending answers reach the screen
        // Stub answers without delay again, then 3 s of looper time pass. A single polling loop
        // sends one more check for the new code; a loop left over from the first code would send
        // another.
        Stub.call("delay?s=0")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { checks() >= 2 }
        // Gives any further check time to reach the log before the count is asserted.
        Thread.sleep(500)
        assertEquals(2, checks())   // one loop: one check each 3 s
    }

    @Test
    fun qrScanClaimsCode() {
        // The code is claimed and confirmed before the screen exists, so the scan is all that
        // remains.
        Stub.grant()
        val code = PairApi.start().code
        Stub.call("confirm?code=$code&email=${Stub.USER}")
        // Reports a camera on the device to the shadow package manager, so the scan button has a
        // camera to work with.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val a = launch(LoginActivity::class.java).get()
        a.findViewById<View>(R.id.btnScan).performClick()
        // The started scanner intent is answered as if it had read the QR code: its result extra
        // holds the pairing page address with the code, and from that alone the screen must finish
        // signing in.
        val scan = nextStarted()!!
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT,
            "https://tv-portal.example/public/pair.php?code=$code"))
        assertMainOpened(a)
    }

    @Test
    fun socialLoginThroughBrowserAndDeepLink() {
        Stub.grant()
        val ctl = launch(LoginActivity::class.java)
        ctl.get().findViewById<View>(R.id.btnGoogle).performClick()
        var browser: Intent? = null
        waitUntil { browser = nextStarted(); browser != null }
        val url = browser!!.data.toString()
        firstPollAnswered()
        // The browser address must carry provider=google and an eight-letter pair code.
        assertTrue(url, url.matches(Regex(
            "https://tv-portal\\.example/public/social_login\\.php\\?provider=google&pair=[A-Z]{8}")))
        // Redirects are not followed, so the 302's Location can be read. It is a televizia deep
        // link, which is then handed to the same activity through newIntent, as the browser would
        // hand it.
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        val back = c.getHeaderField("Location")
        assertTrue(back, back.startsWith("televizia://"))
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        assertMainOpened(ctl.get())
    }

    @Test
    fun languageDialogSwitchesToEnglish() {
        val ctl = launch(LoginActivity::class.java)
        fun loginText() = ctl.get().findViewById<Button>(R.id.btnLogin).text.toString()
        // The default language is Georgian: the button text matches the ka resource.
        assertEquals(str("ka", R.string.login_btn), loginText())
        val old = ctl.get()
        old.findViewById<View>(R.id.btnLang).performClick()
        // The language button shows an AlertDialog list whose rows follow Lang.names, so the
        // English row is picked by its index there.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, Lang.names.indexOf("English"), 0)
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing a language recreates the activity: the controller now holds a new instance, and
        // its button shows the English text.
        assertTrue(old !== ctl.get())
        assertEquals(str("en", R.string.login_btn), loginText())
    }

    @Test
    fun remoteConfigFeaturesAndOneTimeAnnouncement() {
        // The config holds an active announcement and a login notice text, and switches three
        // features off.
        val ann = JSONObject().put("on", true).put("title", "News").put("text", "Hello")
        Stub.config(JSONObject().put("announcement", ann).put("texts", JSONObject().put("login_notice", "N1"))
            .put("features", JSONObject().put("tv_login", false).put("social_login", false).put("admin_button", false)))
        val a = launch(LoginActivity::class.java).get()
        // The dialog shows once the config answer is in. By then the features are applied too: TV
        // pairing, the social box and the admin button are gone, and the notice reads N1.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("News", d.title())
        for (id in listOf(R.id.btnTv, R.id.socialBox, R.id.btnAdmin))
            assertEquals(View.GONE, a.findViewById<View>(id).visibility)
        val notice = a.findViewById<TextView>(R.id.notice)
        assertEquals(View.VISIBLE to "N1", notice.visibility to notice.text.toString())
        // OK dismisses the announcement. The second launch must not show it again, which the
        // unchanged latest dialog proves.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Second start: the new notice tells that the fetched config was applied; no dialog again.
        Stub.config(JSONObject().put("announcement", ann).put("texts", JSONObject().put("login_notice", "N2")))
        val b = launch(LoginActivity::class.java).get()
        waitUntil { b.findViewById<TextView>(R.id.notice).text.toString() == "N2" }
        // The second config has no features block, and TV login is visible again.
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.btnTv).visibility)
        assertSame(d, ShadowDialog.getLatestDialog())
    }

    @Test
    fun gateDialogOrder() {
        // Three gates at once: maintenance on, an update block with force_below 2 and latest_code
        // 5, and an announcement.
        val cfg = JSONObject().put("maintenance", JSONObject().put("on", true))
            .put("update", JSONObject().put("force_below", 2).put("latest_code", 5).put("url", "https://site.example/app"))
            .put("announcement", JSONObject().put("on", true).put("title", "News"))
        Stub.config(cfg)
        val a = launch(LoginActivity::class.java).get()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        // Removes one key, from the named sub-object or from the top level when that object is
        // absent, sends the changed config to Stub, and runs Gate.check again. It then waits for
        // the callback passed first.
        fun next(drop: String, key: String) {
            (cfg.optJSONObject(drop) ?: cfg).remove(key)
            Stub.config(cfg)
            var done = false
            Gate.check(a, { done = true }) {}
            waitUntil { done }
        }
        var d = ShadowDialog.getLatestDialog() as AlertDialog
        // Maintenance comes first, and its dialog cannot be cancelled.
        assertEquals(a.getString(R.string.maintenance_title), d.title())
        assertFalse(shadowOf(d).isCancelable)

        // With maintenance off, the update dialog follows. Its button opens the update address,
        // and the dialog is still showing after the click.
        next("maintenance", "on")
        d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.update_title), d.title())
        val update = d.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(a.getString(R.string.update_btn), update.text.toString())
        update.performClick()
        assertEquals("https://site.example/app", nextStarted()!!.data.toString())
        assertTrue(d.isShowing)

        // Without force_below, latest_code alone still offers the update, now with a Later button.
        next("update", "force_below")
        d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.update_title), d.title())
        assertEquals(a.getString(R.string.later_btn), d.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())

        // With no update data left, the announcement is the last gate.
        next("update", "latest_code")
        assertEquals("News", (ShadowDialog.getLatestDialog() as AlertDialog).title())
    }

    /**
     * Reads the title from appcompat's alertTitle view inside the dialog.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Looks up a string in one language by building a context from a copy of the app's
     * configuration with that locale set.
     */
    private fun str(lang: String, id: Int) = app.createConfigurationContext(Configuration(app.resources.configuration)
        .apply { setLocale(Locale.forLanguageTag(lang)) }).getString(id)

    /** The screen's first check of its code got "pending" (the next one comes 3 s later). */
    private fun firstPollAnswered() = waitUntil { "pair_check" in Stub.log() }

    /** Waits while the login screen polls its code every 3 s. */
    private fun pollUntil(cond: () -> Boolean) =
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); cond() }

    private fun assertMainOpened(a: Activity) {
        waitUntil { a.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertNotNull(Session.token(app))
    }
}
