/*
 * Drives AdminActivity through its two locked areas: the site pane, where a PIN is first set and
 * later entered to open an admin page in a WebView, and the app tab, where a key unlocks a form of
 * remote config values. The helpers type into and click the real views and read status text, so
 * each assertion checks what a user would see. waitUntil covers the steps that finish
 * asynchronously, such as key checks and config loads. Within one test, state carries over between
 * launches (the stored PIN and the key kept in the "tv_admin" prefs), so a second launch sees what
 * the first one left.
 */
package store.televizia.app

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdminTest : AppTest() {

    /**
     * Each call launches a new activity instance, which the tests use as a fresh start of the
     * screen.
     */
    private fun admin() = launch(AdminActivity::class.java).get()
    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
     */
    private fun AdminActivity.vis(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun AdminActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types into the PIN field(s) and presses the PIN button. */
    private fun AdminActivity.pin(p: String, again: String? = null) {
        findViewById<EditText>(R.id.pinInput).setText(p)
        // The confirm field is filled only when again is given; entering an existing PIN passes a
        // single argument.
        again?.let { findViewById<EditText>(R.id.pinInput2).setText(it) }
        findViewById<View>(R.id.pinGo).performClick()
    }

    /**
     * Every request built here is a main-frame GET with a gesture, so two requests differ only by
     * their URL.
     */
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun sitePinUnlocksAdminUrlAndOnlyItsFolder() {
        val a = admin()
        assertTrue(a.vis(R.id.sitePane) && a.vis(R.id.pinInput2))   // no PIN yet: set-up mode
        // The too-short and mismatched attempts come first, so the matching pair is the first PIN
        // that gets stored.
        a.pin("12", "12")
        assertEquals("მინიმუმ 4 სიმბოლო", a.text(R.id.pinStatus))
        a.pin("1234", "1235")
        assertEquals("კოდები არ ემთხვევა", a.text(R.id.pinStatus))
        a.pin("1234", "1234")
        val web = a.findViewById<WebView>(R.id.web)
        assertTrue(a.vis(R.id.web) && !a.vis(R.id.sitePane))
        assertEquals("https://site.example/admin/", shadowOf(web).lastLoadedUrl)

        val client = shadowOf(web).webViewClient
        // false lets the WebView load the link itself and true stops it, so only paths under
        // /admin/ on the same host stay in; another path on that host, or /admin/ on another host,
        // is refused.
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://site.example/admin/x")))
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://site.example/other")))
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://evil.example/admin/")))

        // A fresh launch asks for the PIN again.
        val b = admin()
        // The confirm field is hidden because a PIN is now stored, and the page stays hidden until
        // that PIN is entered.
        assertTrue(b.vis(R.id.sitePane) && !b.vis(R.id.pinInput2) && !b.vis(R.id.web))
        b.pin("1234")
        assertTrue(b.vis(R.id.web))
        assertEquals("https://site.example/admin/", shadowOf(b.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }

    @Test
    fun fiveMissesLockOutUntilResetByAdminKey() {
        // The first launch only sets the PIN; a second launch is needed to reach the entry mode
        // where misses are counted.
        admin().pin("1234", "1234")
        val a = admin()
        // Four misses each give the plain wrong-code status and the fifth switches to the lockout
        // message, so five misses trigger the lock.
        repeat(4) { a.pin("0000"); assertEquals("კოდი არასწორია", a.text(R.id.pinStatus)) }
        a.pin("0000")
        assertTrue(a.text(R.id.pinStatus).startsWith("5 არასწორი მცდელობა"))
        a.pin("1234")   // the right PIN is refused while locked
        assertTrue(a.text(R.id.pinStatus).startsWith("ბევრი არასწორი მცდელობა"))
        assertFalse(a.vis(R.id.web))

        // After this click the same field and button take the admin key instead of a PIN; its
        // check finishes asynchronously, hence waitUntil.
        a.findViewById<View>(R.id.pinForgot).performClick()
        a.pin("wrong-key")
        waitUntil { a.text(R.id.pinStatus) == "არასწორი გასაღები" }
        a.pin("admin-key-1")
        waitUntil { a.vis(R.id.pinInput2) }   // set-up mode again
        a.pin("abcd", "abcd")
        assertTrue(a.vis(R.id.web))
        // A fresh launch accepting abcd shows the new PIN was stored, not just accepted for this
        // one session.
        val b = admin()
        b.pin("abcd")
        assertTrue(b.vis(R.id.web))
    }

    /** The EditText that shows [value], found among the form's fields. */
    private fun AdminActivity.field(value: String): EditText? {
        val form = findViewById<ViewGroup>(R.id.appForm)
        return (0 until form.childCount).map { form.getChildAt(it) }
            .filterIsInstance<EditText>().firstOrNull { it.text.toString() == value }
    }

    @Test
    fun appSettingsKeyLoadEditSave() {
        // Seeds one string and one number, so the form has a text field and a numeric field that
        // can each be found by value.
        Stub.config(JSONObject("""{"texts":{"login_notice":"Hello"},"update":{"latest_code":7}}"""))
        val a = admin()
        a.findViewById<View>(R.id.tabApp).performClick()
        assertTrue(a.vis(R.id.lockPane) && !a.vis(R.id.formPane))
        a.findViewById<EditText>(R.id.lockKey).setText("bad")
        a.findViewById<View>(R.id.lockGo).performClick()
        waitUntil { a.text(R.id.lockStatus) == "არასწორი გასაღები" }
        assertFalse(a.vis(R.id.formPane))

        a.findViewById<EditText>(R.id.lockKey).setText("admin-key-1")
        a.findViewById<View>(R.id.lockGo).performClick()
        // The form fills only after the key is accepted and the config has loaded.
        waitUntil { a.vis(R.id.formPane) && a.field("Hello") != null }
        val prefs = app.getSharedPreferences("tv_admin", Context.MODE_PRIVATE)
        // The accepted key is kept under "key", which is what lets a later launch skip the lock
        // pane.
        assertEquals("admin-key-1", prefs.getString("key", null))
        assertTrue(a.field("7") != null)

        a.field("Hello")!!.setText("Bye")
        a.findViewById<View>(R.id.cfgSave).performClick()
        waitUntil { a.text(R.id.formStatus).startsWith("✓ შენახულია") }
        // The server copy holds the edited text while the untouched 7 survives, and RemoteConfig.s
        // reads the new value by dotted path.
        val saved = RemoteConfig.adminGet().config!!
        assertEquals("Bye", saved.getJSONObject("texts").getString("login_notice"))
        assertEquals(7, saved.getJSONObject("update").getInt("latest_code"))
        assertEquals("Bye", RemoteConfig.s("texts.login_notice"))

        // The kept key opens the form on a fresh launch without asking.
        val b = admin()
        b.findViewById<View>(R.id.tabApp).performClick()
        waitUntil { b.vis(R.id.formPane) && b.field("Bye") != null }

        // A key the server refuses on save returns to the key screen.
        prefs.edit().putString("key", "stale").commit()
        b.findViewById<View>(R.id.cfgSave).performClick()
        waitUntil { b.vis(R.id.lockPane) }
        assertEquals("არასწორი გასაღები", b.text(R.id.lockStatus))
        // A refused save both hides the form and drops the stored key.
        assertFalse(b.vis(R.id.formPane) || prefs.contains("key"))
    }
}
