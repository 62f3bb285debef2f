/*
 * Tests KeyMap's key bindings, both through KeysActivity's step-by-step training screen and
 * through direct calls, and Device's detection of a TV remote. Training and assign write bindings
 * that keysFor, actionFor and customized then read back through the app context, and clearing them
 * brings the defaults back. Device keeps both a memory copy and a stored flag; forgetRemote drops
 * the memory copy to show that the flag is read back from the "tv_device" prefs.
 */
package store.televizia.app

import android.content.Context
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import store.televizia.app.KeyMap.Act

class KeysTest : AppTest() {

    /** Device keeps a memory copy of its flag: dropped as a new process would. */
    private fun forgetRemote() =
        Device::class.java.getDeclaredField("remote").apply { isAccessible = true }.set(Device, null)

    /**
     * Sends a down and then an up event, so a handler on either action sees a complete press.
     */
    private fun press(a: KeysActivity, k: Int) {
        a.dispatchKeyEvent(KeyEvent(ACTION_DOWN, k))
        a.dispatchKeyEvent(KeyEvent(ACTION_UP, k))
    }

    /**
     * The current list for an action, whether stored or default.
     */
    private fun keys(a: Act) = KeyMap.keysFor(app, a)

    @Test
    fun trainingBindsKeysRefusesDigitsAndPlayerObeys() {
        val a = launch(KeysActivity::class.java).get()
        val click = { id: Int -> a.findViewById<View>(id).performClick() }
        press(a, KEYCODE_5)                          // step 1: NEXT_CH; a digit is refused
        assertEquals(a.getString(R.string.keys_reserved), ShadowToast.getTextOfLatestToast())
        // The refused digit leaves the defaults as they were.
        assertEquals(listOf(KEYCODE_CHANNEL_UP, KEYCODE_DPAD_UP, KEYCODE_PAGE_UP), keys(Act.NEXT_CH))
        press(a, KEYCODE_X)                          // the first key replaces
        assertEquals(listOf(KEYCODE_X), keys(Act.NEXT_CH))
        press(a, KEYCODE_Y)                          // a second key adds
        assertEquals(listOf(KEYCODE_X, KEYCODE_Y), keys(Act.NEXT_CH))

        click(R.id.keysNext)                         // step 2: PREV_CH
        press(a, KEYCODE_Q)
        assertEquals(listOf(KEYCODE_Q), keys(Act.PREV_CH))
        // Starting from step 2, Act.values().size - 1 clicks land one step past the last action,
        // which shows the summary and hides Next.
        repeat(Act.values().size - 1) { click(R.id.keysNext) }
        val summary = a.findViewById<TextView>(R.id.keysSummary)
        assertEquals(View.VISIBLE, summary.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.keysNext).visibility)
        // Each summary line holds its key names after the arrow separator, joined with ", ".
        val first = { summary.text.lines()[0].substringAfter("←  ") }   // NEXT_CH's line
        assertEquals(listOf(KEYCODE_X, KEYCODE_Y).joinToString(", ", transform = KeyMap::name), first())

        // The player's lookup follows the training; the replaced defaults no longer act.
        assertEquals(Act.NEXT_CH, KeyMap.actionFor(app, KEYCODE_Y))
        assertEquals(Act.PREV_CH, KeyMap.actionFor(app, KEYCODE_Q))
        // Replacing a default removes it entirely, so CHANNEL_UP now triggers nothing.
        assertNull(KeyMap.actionFor(app, KEYCODE_CHANNEL_UP))

        // Resetting brings back CHANNEL_UP, drops the trained X and rewrites the summary line.
        click(R.id.keysDefault)
        assertFalse(KeyMap.customized(app))
        assertEquals(Act.NEXT_CH, KeyMap.actionFor(app, KEYCODE_CHANNEL_UP))
        assertNull(KeyMap.actionFor(app, KEYCODE_X))
        assertEquals(listOf(KEYCODE_CHANNEL_UP, KEYCODE_DPAD_UP, KEYCODE_PAGE_UP).joinToString(", ", transform = KeyMap::name), first())
    }

    @Test
    fun assignMovesKeyClearActionAndClear() {
        KeyMap.assign(app, KEYCODE_DPAD_UP, Act.PANEL)       // out of NEXT_CH's defaults
        assertEquals(listOf(KEYCODE_CHANNEL_UP, KEYCODE_PAGE_UP), keys(Act.NEXT_CH))
        // The moved key goes to the end of PANEL's defaults and leaves NEXT_CH with two keys.
        assertEquals(listOf(KEYCODE_DPAD_CENTER, KEYCODE_ENTER, KEYCODE_DPAD_UP), keys(Act.PANEL))
        KeyMap.assign(app, KEYCODE_X, Act.GUIDE)
        KeyMap.assign(app, KEYCODE_X, Act.INFO)               // out of a stored list
        assertFalse(KEYCODE_X in keys(Act.GUIDE))
        assertEquals(Act.INFO, KeyMap.actionFor(app, KEYCODE_X))

        // Clearing stores an empty list rather than the defaults, so YELLOW, a FAV default, then
        // maps to nothing and the map counts as customized.
        KeyMap.clearAction(app, Act.FAV)
        assertEquals(emptyList<Int>(), keys(Act.FAV))
        assertNull(KeyMap.actionFor(app, KEYCODE_PROG_YELLOW))
        assertTrue(KeyMap.customized(app))

        // Removes every stored list, so all the defaults return, DPAD_UP to NEXT_CH included.
        KeyMap.clear(app)
        assertFalse(KeyMap.customized(app))
        assertEquals(listOf(KEYCODE_PROG_YELLOW, KEYCODE_F), keys(Act.FAV))
        assertEquals(Act.NEXT_CH, KeyMap.actionFor(app, KEYCODE_DPAD_UP))
    }

    @Test
    fun systemAndDigitKeys() {
        for (k in listOf(KEYCODE_BACK, KEYCODE_HOME, KEYCODE_VOLUME_UP, KEYCODE_POWER, KEYCODE_APP_SWITCH))
            assertTrue(KeyMap.isSystem(k))
        // DPAD_UP and MENU are not system keys, so they stay available for binding.
        assertFalse(KeyMap.isSystem(KEYCODE_DPAD_UP) || KeyMap.isSystem(KEYCODE_MENU))
        for (k in listOf(KEYCODE_0, KEYCODE_9, KEYCODE_NUMPAD_0, KEYCODE_NUMPAD_9)) assertTrue(KeyMap.isDigit(k))
        // The number-row and numpad digits 0 to 9 count as digits; letters, the numpad dot and
        // star do not.
        assertFalse(KeyMap.isDigit(KEYCODE_A) || KeyMap.isDigit(KEYCODE_NUMPAD_DOT) || KeyMap.isDigit(KEYCODE_STAR))
    }

    @Test
    fun dpadKeyMakesTvAndIsKept() {
        assertFalse(Device.tv(app))                          // a phone
        val a = launch(KeysActivity::class.java).get()
        press(a, KEYCODE_A)                                  // a keyboard key says nothing
        assertFalse(Device.tv(app))
        press(a, KEYCODE_DPAD_DOWN)
        assertTrue(Device.tv(app))
        // After the memory copy is gone, both the stored flag and tv() still report a remote.
        forgetRemote()
        assertTrue(app.getSharedPreferences("tv_device", Context.MODE_PRIVATE).getBoolean("remote", false))
        assertTrue(Device.tv(app))
    }
}
