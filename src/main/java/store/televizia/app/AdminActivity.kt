/*
 * Hosts two admin tabs: a WebView on the site's admin panel, gated by a PIN stored on the device
 * as a salted SHA-256 hash, and a form of remote app settings gated by an admin key that
 * RemoteConfig.adminCheck verifies. selectTab sets which panes are visible and starts either the
 * PIN flow or the key flow. unlockSite loads the panel; verifyKey stores an accepted key and calls
 * loadConfig, which fills the form through applyJson, while saveConfig serialises it with collect
 * and sends it with adminSet. The "tv_admin" preferences and the fields map are shared by these
 * flows. Network calls run on plain threads and post back with runOnUiThread, dropping the result
 * once the activity is finishing or destroyed.
 */
package store.televizia.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * Keeps siteUnlocked only in memory and in the saved instance state, so a new launch of the
 * activity always asks for the PIN again.
 */
class AdminActivity : BaseActivity() {

    private lateinit var web: WebView
    private lateinit var bar: ProgressBar
    private lateinit var titleTv: TextView
    private lateinit var appPane: View
    private lateinit var lockPane: View
    private lateinit var formPane: View
    private lateinit var lockKey: EditText
    private lateinit var lockStatus: TextView
    private lateinit var sitePane: View
    private lateinit var pinTitle: TextView
    private lateinit var pinInput: EditText
    private lateinit var pinInput2: EditText
    private lateinit var pinStatus: TextView
    private lateinit var pinForgot: TextView
    /**
     * Chooses the branch submitPin takes and what the first field's editor action does; only
     * showPin changes it.
     */
    private var pinMode = 0            // 0 შეყვანა, 1 დაყენება, 2 აღდგენა (ADMIN_KEY)
    /**
     * Pending WebView file chooser callback, kept until the chooser result arrives; WebView
     * expects each callback it hands out to receive exactly one value.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * True while the app settings tab is shown; it is saved across recreation and changes what
     * reload and back do.
     */
    private var appTab = false

    /**
     * Holds the admin key ("key") and the PIN state ("pin_hash", "pin_salt", "pin_fail",
     * "pin_until") in one private file.
     */
    private val prefs by lazy { getSharedPreferences("tv_admin", Context.MODE_PRIVATE) }

    /**
     * parseResult turns the chooser result into a Uri array, or null on cancel, and that value is
     * passed straight to the waiting WebView callback.
     */
    private val chooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        fileCb?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
        )
        // Cleared so that a later onShowFileChooser or onDestroy does not answer the same callback
        // a second time.
        fileCb = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every lateinit view below must be bound before selectTab runs at the end of onCreate,
        // because it reads all of them.
        setContentView(R.layout.activity_admin)

        web = findViewById(R.id.web)
        bar = findViewById(R.id.webProgress)
        titleTv = findViewById(R.id.adminTitle)
        appPane = findViewById(R.id.appPane)
        lockPane = findViewById(R.id.lockPane)
        formPane = findViewById(R.id.formPane)
        lockKey = findViewById(R.id.lockKey)
        lockStatus = findViewById(R.id.lockStatus)

        // ── საიტის ადმინპანელის PIN ეკრანი ─────────────────
        sitePane = findViewById(R.id.sitePane)
        pinTitle = findViewById(R.id.pinTitle)
        pinInput = findViewById(R.id.pinInput)
        pinInput2 = findViewById(R.id.pinInput2)
        pinStatus = findViewById(R.id.pinStatus)
        pinForgot = findViewById(R.id.pinForgot)
        findViewById<View>(R.id.pinGo).setOnClickListener { submitPin() }
        // NEXT-ღილაკი: დაყენების რეჟიმში მეორე ველზე გადადის, სხვა დროს კოდს აგზავნის
        val advance = { if (pinMode == 1) pinInput2.requestFocus() else submitPin(); true }
        pinInput.setOnEditorActionListener { _, _, _ -> advance() }
        pinInput2.setOnEditorActionListener { _, _, _ -> submitPin(); true }
        // The forgot link only appears in mode 0; it switches the same input field to take the
        // admin key.
        pinForgot.setOnClickListener { showPin(2, "") }
        findViewById<View>(R.id.lockGo).setOnClickListener {
            verifyKey(lockKey.text.toString().trim())
        }
        lockKey.setOnEditorActionListener { _, _, _ ->
            verifyKey(lockKey.text.toString().trim()); true
        }

        // ── ფორმის აგება + გადამრთველები ────────────────────────
        form = findViewById(R.id.appForm)
        formStatus = findViewById(R.id.formStatus)
        buildForm()
        findViewById<View>(R.id.tabSite).setOnClickListener { selectTab(false) }
        findViewById<View>(R.id.tabApp).setOnClickListener { selectTab(true) }
        findViewById<View>(R.id.cfgLoad).setOnClickListener { loadConfig() }
        findViewById<View>(R.id.cfgSave).setOnClickListener { saveConfig() }
        // Removing the key first means the lock screen's next entry is checked fresh, and
        // saveConfig refuses to send until a key is accepted again.
        findViewById<View>(R.id.cfgKey).setOnClickListener {
            // გასაღების შეცვლა — PIN ხელუხლებელი რჩება
            prefs.edit().remove("key").apply(); showLock("")
        }

        // ── ნავიგაციის ღილაკები + უკან-ღილაკი ──────────────────
        findViewById<View>(R.id.adminBack).setOnClickListener { goBackOrClose() }
        // On the site tab, reload only works after unlocking; on the app tab, it refetches the
        // config only when the form, not the lock screen, is showing.
        findViewById<View>(R.id.adminReload).setOnClickListener {
            if (!appTab) {
                if (siteUnlocked) web.reload()
            } else if (formPane.visibility == View.VISIBLE) loadConfig()
        }
        findViewById<View>(R.id.adminHome).setOnClickListener {
            if (siteUnlocked) web.loadUrl(adminUrl(this))
        }
        findViewById<View>(R.id.adminClose).setOnClickListener { finish() }

        // Computed once and captured by the download listener below.
        val siteHost = Uri.parse("https://site.example").host

        // ── სესიის ქუქი: მიღება + მესამე მხრის ქუქი ჩართვა ──
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookies are allowed for this WebView so that the panel's session cookies are
        // kept.
        cookies.setAcceptThirdPartyCookies(web, true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The WebView cannot read local files; content URIs are still allowed, which the file
            // chooser results use.
            setAllowFileAccess(false)
            allowContentAccess = true
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = true
        }

        web.webViewClient = object : WebViewClient() {
            // შიგნით მხოლოდ ადმინპანელის გვერდები იხსნება, დანარჩენზე შეტყობინება ჩანს
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                // Returning false lets the WebView load the URL itself; returning true cancels
                // navigation and shows a short toast instead.
                if (allowed(req.url)) return false
                Toast.makeText(this@AdminActivity, "ამ გვერდზე გადასვლა შეზღუდულია", Toast.LENGTH_SHORT).show()
                return true
            }
            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                bar.visibility = View.VISIBLE
            }
            override fun onPageFinished(v: WebView, url: String?) {
                bar.visibility = View.GONE
                titleTv.text = v.title?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.admin_title)
            }
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only main-frame failures replace the title; failed images or scripts leave it
                // unchanged.
                if (req.isForMainFrame) titleTv.text = getString(R.string.err_connection_short)
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView, p: Int) { bar.progress = p }
            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // Any earlier callback is answered with null before it is replaced, so the WebView
                // is never left waiting on an abandoned chooser.
                fileCb?.onReceiveValue(null)
                fileCb = cb
                // If no activity can handle the chooser intent, the callback is dropped and false
                // tells the WebView that no chooser was shown.
                return try { chooser.launch(params.createIntent()); true }
                catch (e: Exception) { fileCb = null; false }
            }
        }

        // ფაილის ჩამოტვირთვა — მხოლოდ საიტის ჰოსტიდან, გარე აპში
        web.setDownloadListener { url, _, _, _, _ ->
            if (Uri.parse(url).host == siteHost) {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                catch (e: Exception) { }
            }
        }

        // The system back action takes the same path as the toolbar back button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBackOrClose()
        })

        // ── პანელი არასდროს იტვირთება PIN-ის გავლამდე.
        // უკვე გავლილი სესია ბრუნვაში/გვერდის-აღდგენაში რჩება. ──
        siteUnlocked = savedInstanceState?.getBoolean("unlocked") ?: false
        // History is restored only for an unlocked session, matching onSaveInstanceState, which
        // saves it under the same condition.
        if (siteUnlocked && savedInstanceState != null) web.restoreState(savedInstanceState)
        // Runs last so that panes, tab highlight and title reflect the restored appTab and
        // siteUnlocked values.
        selectTab(savedInstanceState?.getBoolean("appTab") ?: false)
    }

    private fun goBackOrClose() {
        // Back closes the activity on the app tab, on the PIN screen, or when the panel has no
        // history; otherwise it steps back one page.
        if (appTab || !siteUnlocked || !web.canGoBack()) finish() else web.goBack()
    }

    // false = საიტის ადმინპანელი (PIN-ით), true = აპის პარამეტრები (ADMIN_KEY-ით)
    private fun selectTab(app: Boolean) {
        appTab = app
        // For example, site tab and locked: web and home are hidden, and sitePane shows; site tab
        // and unlocked: web and home show, and sitePane is hidden.
        web.visibility = if (app || !siteUnlocked) View.GONE else View.VISIBLE
        sitePane.visibility = if (!app && !siteUnlocked) View.VISIBLE else View.GONE
        appPane.visibility = if (app) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tabSite).isSelected = !app
        findViewById<View>(R.id.tabApp).isSelected = app
        findViewById<View>(R.id.adminHome).visibility =
            if (app || !siteUnlocked) View.GONE else View.VISIBLE
        titleTv.text = getString(if (app) R.string.admin_app_title else R.string.admin_title)

        // Without a stored hash the PIN screen opens in setup mode 1; otherwise it asks for the
        // existing PIN in mode 0.
        if (!app && !siteUnlocked) showPin(if (!hasPin()) 1 else 0, "")
        if (app) {
            // შენახული ADMIN_KEY ფონურად მოწმდება, თუ არაა — გასაღების ეკრანი ჩანს
            val saved = prefs.getString("key", "") ?: ""
            // A saved key is checked again each time the tab opens, so a key revoked on the server
            // leads back to the lock screen.
            if (saved.isEmpty()) showLock("") else verifyKey(saved)
        }
    }

    /**
     * Hides the form, clears the key field and shows the message, which may be blank.
     */
    private fun showLock(msg: String) {
        formPane.visibility = View.GONE
        lockPane.visibility = View.VISIBLE
        lockKey.setText("")
        lockStatus.text = msg
        lockKey.requestFocus()
    }

    /**
     * An empty key goes straight to the lock screen with no network call. The lock pane stays up
     * with a "checking" status until the thread reports back.
     */
    private fun verifyKey(key: String) {
        if (key.isEmpty()) return showLock("")
        lockPane.visibility = View.VISIBLE
        formPane.visibility = View.GONE
        lockStatus.text = getString(R.string.checking)
        Thread {
            val r = RemoteConfig.adminCheck(key)
            runOnUiThread {
                // The activity may have closed while the request was running; touching its views
                // or prefs then is skipped.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (r.ok) {
                    // Only a key the server accepts is persisted; a rejected one is also removed
                    // from prefs, so it is not retried.
                    prefs.edit().putString("key", key).apply()
                    lockPane.visibility = View.GONE
                    formPane.visibility = View.VISIBLE
                    loadConfig()
                } else {
                    prefs.edit().remove("key").apply()
                    showLock(r.message)
                }
            }
        }.start()
    }

    // ════════ საიტის ადმინპანელის PIN (ლოკალური, SHA-256 + მარილი) ════════
    // mode: 0=შეყვანა, 1=ხელახლა-დაყენება, 2=აღდგენა (ADMIN_KEY-ით)
    private var siteUnlocked = false

    /**
     * Counts a PIN as set only when a non-empty hash is stored; the salt is not checked here.
     */
    private fun hasPin() = !prefs.getString("pin_hash", null).isNullOrEmpty()

    /**
     * Hashes salt followed by PIN as UTF-8 bytes; the 32-byte digest becomes 64 lowercase hex
     * characters, two per byte.
     */
    private fun hashPin(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Resets both fields each time; the repeat field appears only in mode 1, and the forgot link
     * only in mode 0. The status colour is reset to red because mode 2 switches it to grey while
     * checking.
     */
    private fun showPin(mode: Int, msg: String) {
        pinMode = mode
        pinInput.setText("")
        pinInput2.setText("")
        pinInput2.visibility = if (mode == 1) View.VISIBLE else View.GONE
        pinForgot.visibility = if (mode == 0) View.VISIBLE else View.GONE
        pinInput.hint = when (mode) {
            1 -> "ახალი კოდი"
            2 -> "ADMIN_KEY"
            else -> "კოდი / პაროლი"
        }
        pinInput2.hint = "გაიმეორე კოდი"
        pinTitle.text = when (mode) {
            1 -> "🔐 დააყენე საიტის საადმინოს კოდი\n(PIN ან ჩვეულებრივი პაროლი, მინ. 4 სიმბოლო)"
            2 -> "🔑 კოდის გადასაყენებლად შეიყვანე ადმინ-გასაღები"
            else -> "🔒 საიტის საადმინო — შეიყვანე კოდი"
        }
        pinStatus.setTextColor(0xFFFF5C72.toInt())
        pinStatus.text = msg
        pinInput.requestFocus()
    }

    /**
     * Only loads the panel when the WebView has no page yet, so a page restored from saved state
     * is kept. selectTab then hides the PIN pane and shows the WebView.
     */
    private fun unlockSite() {
        siteUnlocked = true
        pinInput.setText("")
        pinInput2.setText("")
        if (web.url == null) web.loadUrl(adminUrl(this))
        selectTab(false)
    }

    /**
     * Reads the first field without trimming, so surrounding spaces count as part of the PIN; only
     * the mode 2 key is trimmed.
     */
    private fun submitPin() {
        val pin = pinInput.text.toString()
        when (pinMode) {
            0 -> {   // შესვლა
                // Time left on the lockout. For example, 30,500 ms after a lockout of 60,000 ms
                // began, wait is 29,500, and the message shows 29500 / 1000 + 1 = 30 seconds.
                val wait = prefs.getLong("pin_until", 0) - System.currentTimeMillis()
                if (wait > 0) {
                    showPin(0, "ბევრი არასწორი მცდელობა. სცადე ${wait / 1000 + 1} წამში")
                    return
                }
                // The entered PIN is hashed with the stored salt and compared as a hex string with
                // the stored hash.
                val ok = hashPin(prefs.getString("pin_salt", "") ?: "", pin) ==
                    prefs.getString("pin_hash", "")
                if (ok) {
                    prefs.edit().putInt("pin_fail", 0).apply()
                    return unlockSite()
                }
                // Counts consecutive failures across restarts. The fifth failure resets the count
                // to 0 and sets a lockout of 60 seconds; failures one to four are stored as they
                // are.
                val n = prefs.getInt("pin_fail", 0) + 1
                if (n >= 5) {
                    prefs.edit().putInt("pin_fail", 0)
                        .putLong("pin_until", System.currentTimeMillis() + 60_000).apply()
                    showPin(0, "5 არასწორი მცდელობა. სცადე 1 წუთის შემდეგ")
                } else {
                    prefs.edit().putInt("pin_fail", n).apply()
                    showPin(0, "კოდი არასწორია")
                }
            }
            1 -> {   // დაყენება / ცვლილება
                // On a validation error only the status text changes; the entered values stay, so
                // the user can correct them.
                if (pin.length < 4) { pinStatus.text = "მინიმუმ 4 სიმბოლო"; return }
                if (pin != pinInput2.text.toString()) { pinStatus.text = "კოდები არ ემთხვევა"; return }
                // Each new PIN gets a new random UUID salt, and both the failure counter and the
                // lockout are reset with it.
                val salt = UUID.randomUUID().toString()
                prefs.edit()
                    .putString("pin_salt", salt)
                    .putString("pin_hash", hashPin(salt, pin))
                    .putInt("pin_fail", 0)
                    .putLong("pin_until", 0)
                    .apply()
                unlockSite()
            }
            2 -> {   // აღდგენა ADMIN_KEY-ით
                // The key is checked on the server but not stored. On success the hash and salt
                // are removed, so hasPin becomes false, and the screen moves to setup mode.
                if (pin.isEmpty()) return
                pinStatus.setTextColor(0xFFC9CEE4.toInt())
                pinStatus.text = getString(R.string.checking)
                Thread {
                    val r = RemoteConfig.adminCheck(pin.trim())
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        if (r.ok) {
                            prefs.edit().remove("pin_hash").remove("pin_salt").apply()
                            showPin(1, "")     // PIN-ის ახლიდან დაყენება
                        } else showPin(2, r.message)
                    }
                }.start()
            }
        }
    }

    // მხოლოდ საიტის ჰოსტი და ადმინპანელის დირექტორია (და მისი ქვე-გზები)
    private fun allowed(u: Uri): Boolean {
        // Only http and https on the site host pass; any other scheme or host is blocked by
        // shouldOverrideUrlLoading.
        if (u.scheme != "https" && u.scheme != "http") return false
        if (u.host != Uri.parse("https://site.example").host) return false
        val base = Uri.parse(adminUrl(this)).path ?: "/"
        // The admin directory comes from adminUrl: "/admin/" stays as it is, and
        // "/admin/index.php" becomes "/admin/".
        val adminDir = if (base.endsWith("/")) base else base.substringBeforeLast('/') + "/"
        // The path gets a trailing slash before the prefix test, so "/admin" becomes "/admin/" and
        // passes, while "/administrator" becomes "/administrator/" and fails.
        val p = if ((u.path ?: "").endsWith("/")) u.path!! else (u.path ?: "") + "/"
        return p.startsWith(adminDir)
    }

    // ════════════════════════════════════════════════════════
    //  აპის პარამეტრების ფორმა — ველები წერტილიანი გასაღებით (მაგ. update.url)
    // ════════════════════════════════════════════════════════

    private lateinit var form: LinearLayout
    /**
     * Shows load and save results with the colour chosen in status.
     */
    private lateinit var formStatus: TextView
    /**
     * Maps dotted JSON paths to their input views in insertion order; applyJson and collect both
     * walk it in the order buildForm adds fields.
     */
    private val fields = LinkedHashMap<String, View>()
    private val numeric = HashSet<String>()      // რომელი EditText-ები ციფრულია

    /**
     * The result is truncated toward zero, so 3 dp at density 1.5 gives 4 px.
     */
    private fun dpToPx(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Headings and hints are added to the layout only and are never in fields, so they take no
     * part in the JSON.
     */
    private fun section(t: String) {
        form.addView(TextView(this).apply {
            text = t; setTextColor(0xFF00F0D4.toInt()); textSize = 17f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, dpToPx(22), 0, dpToPx(2))
        })
    }

    private fun hint(t: String) {
        form.addView(TextView(this).apply {
            text = t; setTextColor(0xFF9AA3C2.toInt()); textSize = 13f
            setPadding(0, dpToPx(4), 0, dpToPx(2))
        })
    }

    /**
     * The dotted key becomes a boolean in the JSON through collect and applyJson.
     */
    private fun addSwitch(key: String, label: String) {
        val sw = SwitchCompat(this).apply {
            text = label; setTextColor(Color.WHITE); textSize = 15f
            minHeight = dpToPx(52)
        }
        fields[key] = sw; form.addView(sw)
    }

    /**
     * If several flags are set, number wins over multi, and multi wins over url; only number also
     * marks the key as numeric.
     */
    private fun addEditText(key: String, label: String, number: Boolean = false,
                            multi: Boolean = false, url: Boolean = false) {
        hint(label)
        val et = EditText(this).apply {
            setBackgroundResource(R.drawable.edit_bg)
            setTextColor(Color.WHITE); textSize = 15f
            setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
            inputType = when {
                number -> InputType.TYPE_CLASS_NUMBER
                multi -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                url -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                else -> InputType.TYPE_CLASS_TEXT
            }
            if (multi) { minLines = 3; gravity = android.view.Gravity.TOP or android.view.Gravity.START }
        }
        if (number) numeric.add(key)
        fields[key] = et; form.addView(et)
    }

    /**
     * The call order below sets both the on-screen order and the order in which collect writes the
     * keys. If the version name cannot be read, "?" is shown.
     */
    private fun buildForm() {
        val ver = try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) { "?" }
        hint("ამ ტელეფონზე დაყენებული ვერსია: $ver (კოდი ${Gate.versionCode(this)})")

        // ── ტექნიკური სამუშაოები ───────────────────────────────
        section("🛠 ტექნიკური სამუშაოები")
        addSwitch("maintenance.on", "ჩართვა — მომხმარებლებს აპლიკაცია არ გაეხსნებათ")
        addEditText("maintenance.message", "შეტყობინება მომხმარებლებისთვის", multi = true)

        // ── შეტყობინება მომხმარებლებისთვის ──────────────────────
        section("📢 შეტყობინება მომხმარებლებისთვის")
        addSwitch("announcement.on", "ჩართვა (ყოველ ახალ ტექსტზე ერთხელ ჩანს)")
        addEditText("announcement.title", "სათაური")
        addEditText("announcement.text", "ტექსტი", multi = true)
        addEditText("announcement.url", "ბმული (არასავალდებულო — გამოჩნდება ღილაკი „გახსნა“)", url = true)

        // ── ვერსია და განახლება ──────────────────────────────────
        section("⬆ ვერსია და განახლება")
        addEditText("update.latest_code", "უახლესი ვერსიის კოდი (versionCode build.gradle-დან; მასზე ძველებს შეახსენებს)", number = true)
        addEditText("update.latest_name", "უახლესი ვერსიის სახელი (მაგ. 1.6)")
        addEditText("update.url", "APK / გვერდის ბმული (GitHub Release და ა.შ.)", url = true)
        addEditText("update.force_below", "იძულებითი განახლება: ამ კოდზე ძველი ვერსია აღარ გაიხსნება (0 = გამორთულია)", number = true)
        addEditText("update.message", "განახლების ტექსტი", multi = true)

        // ── მისამართები ──────────────────────────────────────────
        section("🔗 მისამართები")
        addEditText("urls.epg", "ტელეპროგრამის (EPG) ბმული — ცარიელი = არხების სიიდან", url = true)
        addEditText("urls.catchup", "არქივის ბმულის შაბლონი — ცარიელი = {url}?utc={utc}&lutc={lutc}", url = true)
        addEditText("urls.admin", "საიტის საადმინო პანელის მისამართი — ცარიელი = ნაგულისხმევი", url = true)

        // ── ფუნქციები შესვლის ეკრანზე / მთავარზე ─────────────────
        section("🎛 ფუნქციები შესვლის ეკრანზე / მთავარზე")
        addSwitch("features.catchup", "არქივი — გასული გადაცემის ნახვა ტელეპროგრამაში დაჭერით")
        addSwitch("features.qr_login", "QR კოდის სკანირებით შესვლა")
        addSwitch("features.tv_login", "TV-ზე შესვლა კოდით")
        addSwitch("features.lang_button", "ენის ღილაკი")
        addSwitch("features.admin_button", "„ადმინისტრატორი“ ღილაკი შესვლის ეკრანზე")

        // ── შესვლის ეკრანის ტექსტები ───────────────────────────
        section("✉ შესვლის ეკრანი")
        addEditText("texts.login_notice", "ტექსტი ლოგოს ქვეშ (ცარიელი = არ ჩანს)", multi = true)

        // An empty spacer view, 24 dp tall, at the end of the form.
        form.addView(View(this), LinearLayout.LayoutParams(1, dpToPx(24)))   // ბოლოში ჰაერი
    }

    /**
     * Walks the dotted path through nested objects, e.g. "update.latest_code" reads
     * cfg.update.latest_code. A missing parent makes o null, so has is false; a missing or null
     * value unchecks a switch and blanks a text field.
     */
    private fun applyJson(cfg: JSONObject) {
        for ((path, v) in fields) {
            val p = path.split('.')
            var o: JSONObject? = cfg
            for (i in 0 until p.size - 1) o = o?.optJSONObject(p[i])
            val k = p.last()
            val has = o != null && o.has(k) && !o.isNull(k)
            when (v) {
                is SwitchCompat -> v.isChecked = has && o!!.optBoolean(k)
                is EditText -> v.setText(when {
                    !has -> ""
                    // Numeric fields go through optInt, so a stored 42 or "42" shows as "42".
                    path in numeric -> o!!.optInt(k).toString()
                    else -> o!!.optString(k)
                })
            }
        }
    }

    /**
     * Builds nested objects from the dotted paths and reuses a parent already created, so
     * "update.url" and "update.message" share one "update" object.
     */
    private fun collect(): JSONObject {
        val root = JSONObject()
        for ((path, v) in fields) {
            val p = path.split('.')
            var o = root
            for (i in 0 until p.size - 1) {
                o = o.optJSONObject(p[i]) ?: JSONObject().also { j -> o.put(p[i], j) }
            }
            when (v) {
                is SwitchCompat -> o.put(p.last(), v.isChecked)
                is EditText -> {
                    val t = v.text.toString().trim()
                    // Every field is written, blanks included; numeric text that is not a valid
                    // Int, such as "" or "1.5", is sent as 0.
                    if (path in numeric) o.put(p.last(), t.toIntOrNull() ?: 0)
                    else o.put(p.last(), t)
                }
            }
        }
        return root
    }

    /**
     * Colour is chosen by ok: true gives the accent colour, false gives red, and null gives grey
     * for "in progress".
     */
    private fun status(t: String, ok: Boolean? = null) {
        formStatus.text = t
        formStatus.setTextColor(
            when (ok) { true -> 0xFF00F0D4.toInt(); false -> 0xFFFF5C72.toInt(); null -> 0xFFC9CEE4.toInt() }
        )
    }

    /**
     * adminGet takes no key argument; the form is filled only when the call succeeds and returns a
     * config.
     */
    private fun loadConfig() {
        status(getString(R.string.checking))
        Thread {
            val r = RemoteConfig.adminGet()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (r.ok && r.config != null) { applyJson(r.config); status("✓ სერვერიდან ჩაიტვირთა", true) }
                else status(r.message, false)
            }
        }.start()
    }

    /**
     * Reads the key from prefs rather than the lock field, so saving needs a key verifyKey has
     * already accepted.
     */
    private fun saveConfig() {
        val key = prefs.getString("key", "") ?: ""
        if (key.isEmpty()) return showLock("")
        val cfg = collect()
        status(getString(R.string.checking))
        Thread {
            val r = RemoteConfig.adminSet(key, cfg)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (r.ok) {
                    // The config the server returns is shown and also stored on this device
                    // through RemoteConfig.store.
                    r.config?.let { applyJson(it); RemoteConfig.store(applicationContext, it) }
                    status("✓ შენახულია — აპლიკაციები ახალ პარამეტრებს გახსნისას მიიღებენ", true)
                } else if (r.message.contains("გასაღები")) {
                    prefs.edit().remove("key").apply(); showLock(r.message)
                } else status(r.message, false)
            }
        }.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // History is saved only for an unlocked session, so a locked WebView is never restored in
        // onCreate.
        if (siteUnlocked) web.saveState(outState)
        outState.putBoolean("appTab", appTab)
        outState.putBoolean("unlocked", siteUnlocked)
    }

    override fun onPause() {
        super.onPause()
        // flush writes the cookie store to persistent storage, so the panel session outlasts the
        // process.
        CookieManager.getInstance().flush()   // სესიის ქუქი დისკზე
    }

    override fun onDestroy() {
        // A chooser still open when the activity is destroyed is answered with null, so the
        // WebView is not left waiting.
        fileCb?.onReceiveValue(null)
        fileCb = null
        // The isInitialized guard covers destruction before onCreate has assigned web; the WebView
        // is detached from its parent before destroy.
        if (::web.isInitialized) {
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }

    /**
     * Used by allowed, unlockSite and the home button. A remote "urls.admin" is accepted only when
     * it is not blank and is on the site host; otherwise the default path is used.
     */
    companion object {
        // დისტანციური "urls.admin", თუ ცარიელი არაა და საიტის ჰოსტზეა; სხვაგვარად ნაგულისხმევი
        fun adminUrl(ctx: Context): String =
            RemoteConfig.s("urls.admin").takeIf {
                it.isNotBlank() && Uri.parse(it).host == Uri.parse("https://site.example").host
            } ?: "https://site.example/admin/"
    }
}
