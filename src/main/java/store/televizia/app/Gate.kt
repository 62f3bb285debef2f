package store.televizia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat

/**
 * Controla la pantalla según [RemoteConfig]:
 *  - mantenimiento  → bloquea todo, solo "Cerrar"
 *  - versión forzosa (update.force_below) → bloquea todo, botón a update.url
 *  - versión nueva (update.latest_code) → aviso hasta que se pulse "Más tarde"
 *  - anuncio (announcement.*) → aviso una vez por id
 * La config se descarga en cada llamada para poder cambiar el avisador en
 * cualquier momento.
 */
object Gate {
    private var dialog: AlertDialog? = null
    private var updateDeclined = false  // descartó la actualización disponible

    /** Cierra el diálogo del avisador si estaba abierto. */
    fun dismiss() {
        try { dialog?.dismiss() } catch (_: Exception) {}
        dialog = null
    }

    /**
     * features runs twice: once with the cached config so the screen is usable right away, then
     * again after the fetch. It must tolerate being reapplied.
     */
    fun check(a: BaseActivity, done: (Boolean) -> Unit = {}, features: () -> Unit) {
        // Aplica las funciones con la config actual antes de descargar.
        features()
        // En segundo plano para no congelar la UI
        val app = a.applicationContext
        Thread {
            RemoteConfig.fetch(app)
            a.runOnUiThread {
                // The fetch can outlive the activity; showing a dialog on a finishing or destroyed
                // window would fail.
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                // Re-aplicar con la config descargada.
                features()
                // ¿se mostró algún diálogo?
                done(show(a))
            }
        }.start()
    }

    /** versión instalada de la app; 0 si no se puede leer */
    fun versionCode(ctx: Context): Long = try {
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
    } catch (e: Exception) { 0L }

    private fun open(a: Context, url: String) {
        // NEW_TASK lets this start from a non-activity Context. Exceptions, such as no app
        // handling the URL, are swallowed so a bad link cannot crash the gate.
        try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (e: Exception) {}
    }

    /** Muestra el diálogo que corresponda. Devuelve true si mostró alguno. */
    private fun show(a: BaseActivity): Boolean {
        val cur = versionCode(a)
        val updUrl = RemoteConfig.s("update.url")
        val updMsg = RemoteConfig.s("update.message").ifBlank { a.getString(R.string.update_default) }
        val force = RemoteConfig.i("update.force_below", 0)
        val latest = RemoteConfig.i("update.latest_code", 0)

        // 1) Mantenimiento — bloquea todo
        if (RemoteConfig.b("maintenance.on", false)) {
            // The order matters: maintenance beats a forced update, which beats the optional
            // update and the announcement. Each branch returns so only one dialog shows.
            blocking(a, a.getString(R.string.maintenance_title),
                RemoteConfig.s("maintenance.message").ifBlank { a.getString(R.string.maintenance_default) },
                a.getString(R.string.close_btn)) { a.finishAffinity() }
            return true
        }
        // 2) Versión forzosa — bloquea todo
        if (force > 0 && cur < force) {
            blocking(a, a.getString(R.string.update_title),
                updMsg, a.getString(if (updUrl.isBlank()) R.string.close_btn else R.string.update_btn)) {
                if (updUrl.isNotBlank()) open(a, updUrl) else a.finishAffinity() }
            return true
        }
        // 3) Nueva versión disponible — hasta que se pulse "Más tarde"
        dialog?.takeIf { it.isShowing }?.let { dismiss() }
        // si el versionName instalado ya coincide con update.latest_name, no avisar
        val latestName = RemoteConfig.s("update.latest_name")
        val curName = try { a.packageManager.getPackageInfo(a.packageName, 0).versionName ?: "" } catch (e: Exception) { "" }
        val sameName = latestName.isNotBlank() && latestName.trim() == curName.trim()
        // A matching versionName suppresses the prompt even when latest_code is higher.
        // updateDeclined lives only in memory, so it resets when the process restarts.
        if (latest > cur && !updateDeclined && !sameName) {
            dialog = AlertDialog.Builder(a)
                .setTitle(a.getString(R.string.update_title) + if (latestName.isNotBlank()) " $latestName" else "")
                .setMessage(updMsg)
                .setPositiveButton(if (updUrl.isNotBlank()) R.string.update_btn else android.R.string.ok) {
                    _, _ -> if (updUrl.isNotBlank()) open(a, updUrl) }
                .setNegativeButton(R.string.later_btn) { _, _ -> updateDeclined = true }
                .show()
            return true
        }
        // 4) Anuncio general — una sola vez por id
        if (RemoteConfig.b("announcement.on", false)) {
            val title = RemoteConfig.s("announcement.title")
            val text  = RemoteConfig.s("announcement.text")
            val url   = RemoteConfig.s("announcement.url")
            if (title.isBlank() && text.isBlank()) return false
            // The id comes from the content, so editing the title, text or url shows the
            // announcement again.
            val id = (title + "|" + text + "|" + url).hashCode().toString()
            val prefs = a.getSharedPreferences("tv_remote", Context.MODE_PRIVATE)
            // Only the last seen id is kept. An older announcement that returns after a different
            // one will show again.
            if (prefs.getString("seen_ann", "") == id) return false
            val b = AlertDialog.Builder(a)
                .setTitle(title.ifBlank { a.getString(R.string.announcement_title) })
                .setMessage(text)
                .setPositiveButton(android.R.string.ok) { _, _ -> prefs.edit().putString("seen_ann", id).apply() }
                .setOnCancelListener { prefs.edit().putString("seen_ann", id).apply() }
            if (url.isNotBlank()) b.setNeutralButton(R.string.open_btn) { _, _ ->
                prefs.edit().putString("seen_ann", id).apply(); open(a, url) }
            dialog = b.show()
            return true
        }
        return false
    }

    private fun blocking(a: BaseActivity, title: String, msg: String, btn: String, action: () -> Unit) {
        dismiss()
        val d = AlertDialog.Builder(a)
            .setTitle(title).setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(btn, null)  // null → no se cierra solo; action decide
            .create()
        d.show()
        // The listener is attached only after show(), because getButton returns null before that.
        // Replacing it stops the button's automatic dismiss, so the blocking dialog stays up after
        // action() runs.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { action() }
        dialog = d
    }
}
