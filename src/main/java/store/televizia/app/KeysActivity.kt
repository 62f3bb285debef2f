/*
 * Walks the user through binding remote keys to each KeyMap.Act in declaration order, one step per
 * action, and ends with a summary screen. The integer step is shared by the buttons, render and
 * dispatchKeyEvent, and step equal to acts.size means the walk is done. render redraws the screen
 * and re-arms the pressed flag. capture then writes each accepted key through KeyMap, and its
 * first accepted key in a step wipes that action's earlier keys.
 */
package store.televizia.app

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

/** Guided remote training: press each button once to bind it to that action.
 *  Digit keys are refused. */
class KeysActivity : BaseActivity() {

    private lateinit var tvStep: TextView
    private lateinit var tvPrompt: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvLast: TextView
    private lateinit var tvAssigned: TextView
    private lateinit var tvSummary: TextView
    private lateinit var btnNext: Button
    private lateinit var btnRestart: Button
    private lateinit var btnDefault: Button
    private lateinit var btnClose: Button

    private val acts = KeyMap.Act.values()
    /**
     * Ranges from 0 to acts.size; Next is hidden once done, so only Restart moves it back.
     */
    private var step = 0
    private var pressed = false   // first press of this action clears its old keys

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keys)
        tvStep = findViewById(R.id.keysStep); tvPrompt = findViewById(R.id.keysPrompt)
        tvHint = findViewById(R.id.keysHint); tvLast = findViewById(R.id.keysLast)
        tvAssigned = findViewById(R.id.keysAssigned); tvSummary = findViewById(R.id.keysSummary)
        btnNext = findViewById(R.id.keysNext); btnRestart = findViewById(R.id.keysRestart)
        btnDefault = findViewById(R.id.keysDefault); btnClose = findViewById(R.id.keysClose)

        // Next advances even when nothing was pressed; its label then reads as skip.
        btnNext.setOnClickListener { step++; render() }
        btnRestart.setOnClickListener { step = 0; render() }
        // Clears every mapping through KeyMap, then render rebuilds the summary from the emptied
        // map.
        btnDefault.setOnClickListener { KeyMap.clear(this); render() }
        btnClose.setOnClickListener { finish() }
        render()
    }

    private fun keysText(a: KeyMap.Act): String {
        val ks = KeyMap.keysFor(this, a)
        // An action with no keys shows a dash instead of an empty string.
        return if (ks.isEmpty()) "—" else ks.joinToString(", ") { KeyMap.name(it) }
    }

    private fun render() {
        // Every redraw re-arms pressed, so the first key pressed on a newly shown step replaces
        // that action's old keys.
        pressed = false
        val done = step >= acts.size
        val s = if (done) View.GONE else View.VISIBLE
        tvStep.visibility = s; tvPrompt.visibility = s; tvHint.visibility = s
        tvLast.visibility = s; tvAssigned.visibility = s; btnNext.visibility = s
        tvSummary.visibility = if (done) View.VISIBLE else View.GONE
        btnRestart.visibility = if (done) View.VISIBLE else View.GONE
        btnDefault.visibility = if (done) View.VISIBLE else View.GONE
        btnClose.visibility = if (done) View.VISIBLE else View.GONE

        if (!done) {
            val a = acts[step]
            // The step is shown one-based: with 5 actions, step 0 displays 1 of 5.
            tvStep.text = getString(R.string.keys_step_fmt, step + 1, acts.size)
            tvPrompt.text = getString(R.string.keys_press_fmt, getString(a.label))
            tvLast.text = ""
            tvAssigned.text = getString(R.string.keys_assigned_fmt, keysText(a))
            btnNext.text = getString(
                if (KeyMap.keysFor(this, a).isEmpty()) R.string.keys_skip else R.string.keys_next)
            // Focus goes to Next on each step and to Close on the summary.
            btnNext.requestFocus()
        } else {
            tvSummary.text = acts.joinToString("\n") { "${getString(it.label)}  ←  ${keysText(it)}" }
            btnClose.requestFocus()
        }
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val k = e.keyCode
        // System keys, and any key once all steps are done, get the default handling.
        if (step >= acts.size || KeyMap.isSystem(k)) return super.dispatchKeyEvent(e)
        // Runs for every non-system key while training, including key-ups and repeats.
        Device.noteKey(this, e)
        // Only the first down event is captured. Returning true for repeats and key-ups too keeps
        // these keys away from the focused buttons.
        if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) capture(k)
        return true
    }

    private fun capture(k: Int) {
        // Shows the key name and raw code even when the key is then refused.
        tvLast.text = getString(R.string.keys_last_fmt, KeyMap.name(k), k)
        // A refused digit returns before any clearing, so existing bindings stay.
        if (KeyMap.isDigit(k)) {
            Toast.makeText(this, R.string.keys_reserved, Toast.LENGTH_SHORT).show()
            return
        }
        val a = acts[step]
        if (!pressed) {          // re-pressing replaces, rather than adds to, the old bindings
            KeyMap.clearAction(this, a); pressed = true
        }
        // After the first key, later keys in the same step are added, so one action can hold
        // several keys.
        KeyMap.assign(this, k, a)
        tvAssigned.text = getString(R.string.keys_assigned_fmt, keysText(a))
        btnNext.text = getString(R.string.keys_next)
    }
}
