/*
 * Runs the sign-in screen, offering email and password, a scanned QR code, pairing through a
 * displayed code, and sign-in through a provider page opened in a browser; when a session token
 * already exists it goes straight to the main screen. Each network call runs on a background
 * thread and hands its result back through runOnUiThread. Each successful path saves the token and
 * name with Session.save, then openMain finishes this activity. The pairing and social flows share
 * one polling loop held in pollR on the main-thread handler. startPolling cancels any earlier loop
 * first, and onDestroy stops it.
 */
package store.televizia.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import store.televizia.app.databinding.ActivityLoginBinding

class LoginActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * The polling round that is currently active, or null when no loop runs; rounds compare
     * themselves to it by identity.
     */
    private var pollR: Runnable? = null

    // состояние входа через соцсеть: код привязки и флаг ожидания подтверждения
    private var socialCode: String? = null
    private var socialNeedsConfirm = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // Сканер QR: берёт параметр code из ссылки, иначе весь отсканированный текст
    private val scanner: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { r: ScanIntentResult ->
        val raw = r.contents ?: return@registerForActivityResult
        // A link whose query holds code=ABCD1234 yields ABCD1234; plain text such as " ABCD1234 "
        // has no query, so the trimmed text is used.
        val code = Uri.parse(raw).getQueryParameter("code") ?: raw.trim()
        claimCode(code)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves binding uninitialised, which is why onNewIntent checks
        // isInitialized before touching views.
        if (Session.token(this) != null) { openMain(); return }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        binding.btnScan.visibility = if (hasCamera) View.VISIBLE else View.GONE

        binding.btnLogin.setOnClickListener { doLogin() }
        binding.btnScan.setOnClickListener {
            scanner.launch(ScanOptions()
                .setPrompt(getString(R.string.qr_prompt))
                .setBeepEnabled(false)
                .setOrientationLocked(false))
        }
        binding.btnTv.setOnClickListener { startTvPairing() }
        binding.btnGoogle.setOnClickListener { startSocial("google") }
        binding.btnYandex.setOnClickListener { startSocial("yandex") }
        binding.btnTelegram.setOnClickListener { startSocial("telegram") }
        binding.btnAdmin.setOnClickListener { startActivity(Intent(this, AdminActivity::class.java)) }

        // смена языка
        binding.btnLang.text = "🌐 " + Lang.names[Lang.codes.indexOf(Lang.current()).coerceAtLeast(0)]
        binding.btnLang.setOnClickListener { showLanguageDialog() }

        // Remote flags apply only once Gate.check calls back; until then the camera-based
        // visibility set above stands.
        Gate.check(this) { applyFeatures(hasCamera) }
    }

    // Видимость всех кнопок/экранов — с сервера (Remote Config). Текст над формой — тоже.
    private fun applyFeatures(hasCamera: Boolean) {
        fun Boolean.vis() = if (this) View.VISIBLE else View.GONE
        // Scanning stays hidden on a device without a camera, whatever the remote flag says.
        binding.btnScan.visibility = (hasCamera && RemoteConfig.b("features.qr_login", true)).vis()
        binding.btnTv.visibility = RemoteConfig.b("features.tv_login", true).vis()
        binding.socialBox.visibility = RemoteConfig.b("features.social_login", true).vis()
        binding.btnLang.visibility = RemoteConfig.b("features.lang_button", true).vis()
        binding.btnAdmin.visibility = RemoteConfig.b("features.admin_button", true).vis()
        val notice = RemoteConfig.s("texts.login_notice")
        binding.notice.text = notice
        // A notice that is empty or only whitespace hides the label.
        binding.notice.visibility = notice.isBlank().not().vis()
    }

    override fun onDestroy() { stopPolling(); super.onDestroy() }

    private fun doLogin() {
        val email = binding.email.text.toString().trim()
        val pass = binding.password.text.toString()
        // Only the email is trimmed, so spaces in the password are sent as typed.
        if (email.isEmpty() || pass.isEmpty()) { binding.status.text = getString(R.string.fill_all); return }
        // The button stays disabled until the result arrives and is re-enabled on both success and
        // failure, so the form cannot be sent twice at once.
        binding.btnLogin.isEnabled = false; binding.status.text = getString(R.string.checking)
        Thread {
            val r = Api.login(email, pass)
            runOnUiThread {
                binding.btnLogin.isEnabled = true
                if (r.ok && r.token != null) { Session.save(this, r.token, r.name); openMain() }
                else binding.status.text = r.message
            }
        }.start()
    }

    // обмен кода на токен
    private fun claimCode(code: String) {
        binding.status.text = getString(R.string.checking)
        Thread {
            val r = PairApi.check(code)
            runOnUiThread {
                // Success needs both the OK state and a token; otherwise the server message is
                // shown, or a default text when that message is empty.
                if (r.state == PairState.OK && r.token != null) {
                    Session.save(this, r.token, r.name); openMain()
                } else binding.status.text = r.message.ifEmpty { getString(R.string.code_not_confirmed) }
            }
        }.start()
    }

    // === ТВ-вход через QR/код ===
    private fun startTvPairing() {
        // Stopping first means only the newly issued code is polled from now on.
        stopPolling()
        binding.tvPanel.visibility = View.VISIBLE
        binding.tvStatus.text = getString(R.string.code_preparing)
        Thread {
            val r = PairApi.start()
            runOnUiThread {
                if (!r.ok) { binding.tvStatus.text = r.message; return@runOnUiThread }
                try {
                    val url = "https://tv-portal.example/public/pair.php?code=${r.code}"
                    // Encoding to a 520 by 520 pixel bitmap can throw; in that case no code is
                    // shown and polling never starts.
                    binding.qrImage.setImageBitmap(BarcodeEncoder().encodeBitmap(url, BarcodeFormat.QR_CODE, 520, 520))
                } catch (_: Exception) { binding.tvStatus.text = getString(R.string.qr_failed); return@runOnUiThread }
                // Groups the code by four for reading, e.g. ABCD1234 becomes ABCD-1234 and
                // ABCDEFGHIJ becomes ABCD-EFGH-IJ.
                binding.tvCode.text = r.code.chunked(4).joinToString("-")
                binding.tvStatus.text = getString(R.string.qr_scan_hint)
                startPolling(r.code)
            }
        }.start()
    }

    // === Вход через соцсеть: страница входа открывается в браузере, код опрашивается ===
    private fun startSocial(provider: String) {
        binding.status.text = getString(R.string.code_preparing)
        Thread {
            val r = PairApi.start()
            runOnUiThread {
                if (!r.ok) { binding.status.text = r.message; return@runOnUiThread }
                // Keeping the code lets onNewIntent claim it and lets polling errors be routed to
                // the status line.
                socialCode = r.code; socialNeedsConfirm = true
                binding.status.text = getString(R.string.social_hint)
                // Polling starts first, so that a browser that can't be opened stops it again.
                startPolling(r.code)
                openBrowser("https://tv-portal.example/public/social_login.php?provider=$provider&pair=${r.code}")
            }
        }.start()
    }

    private fun openBrowser(url: String) {
        // If no activity can open the page, the loop just started is stopped and a message is
        // shown.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) { binding.status.text = getString(R.string.no_browser_tv); stopPolling() }
    }

    // Возврат из браузера по deep-link со схемой televizia — пробуем обменять код на токен.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Ignores intents when no social flow has been started.
        val code = socialCode ?: return
        if (!::binding.isInitialized) return
        // Only a return with the televizia scheme triggers a claim; any other intent leaves
        // polling running.
        if (intent.data?.scheme == "televizia") {
            socialNeedsConfirm = false
            claimCode(code)
        }
    }

    private fun startPolling(code: String) {
        stopPolling()
        // lateinit lets the Runnable refer to itself, both to re-post itself and for the identity
        // test against pollR.
        lateinit var round: Runnable
        round = Runnable {
            // The handler only schedules; each check does its network call on a fresh thread.
            Thread {
                val r = PairApi.check(code)
                runOnUiThread {
                    when (r.state) {
                        // Polling stops before leaving, so no further round is queued.
                        PairState.OK -> { stopPolling(); Session.save(this, r.token!!, r.name); openMain() }
                        // Re-posts only while this round is still pollR, so a round that stopPolling
                        // cancelled or a newer loop replaced schedules no other check; checks run
                        // 3000 ms apart.
                        PairState.PENDING -> if (pollR === round) mainHandler.postDelayed(round, 3000)
                        // The social flow shows its messages in status; the TV panel has its own.
                        PairState.ERROR -> if (pollR === round) {
                            stopPolling(); (if (code == socialCode) binding.status else binding.tvStatus).text = r.message
                        }
                    }
                }
            }.start()
        }
        pollR = round
        // The first check is queued at once, and later ones follow 3000 ms after each pending
        // answer.
        mainHandler.post(round)
    }

    private fun stopPolling() {
        // Only queued runs are removed; a check already running on its thread still reports back.
        pollR?.let { mainHandler.removeCallbacks(it) }
        pollR = null
    }

    private fun openMain() {
        // Finishing keeps the login screen out of the back stack.
        startActivity(Intent(this, MainActivity::class.java)); finish()
    }
}
