package store.televizia.app

import android.content.Context
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

// Every screen carries the user's language: attach wraps the context so
// resources resolve per language, and recreate() after a choice applies it.
open class BaseActivity : AppCompatActivity() {

    override fun onDestroy() {
        Gate.dismiss()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        Device.noteKey(this, event)
        return super.dispatchKeyEvent(event)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    // Take the base context's configuration but keep the override's uiMode.
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        overrideConfiguration?.let {
            val night = it.uiMode
            // setTo overwrites every field, uiMode included, hence the save and restore; with no
            // base resources the override passes through untouched.
            it.setTo(baseContext?.resources?.configuration ?: return@let)
            it.uiMode = night
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    fun showLanguageDialog() {
        // An unknown current code gives index -1, so the first entry is checked instead.
        var checked = Lang.codes.indexOf(Lang.current()).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.language)
            .setSingleChoiceItems(Lang.names, checked) { d, which ->
                d.dismiss()
                // Picking the current language again only closes the dialog, with no restart.
                if (Lang.codes[which] != Lang.current()) {
                    Lang.set(Lang.codes[which])
                    recreate()
                }
            }
            .show()
    }
}
