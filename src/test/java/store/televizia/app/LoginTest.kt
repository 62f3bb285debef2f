package store.televizia.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun startShowsFormOrMainScreenWithSavedToken() {
        val a = launch(LoginActivity::class.java).get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnLogin).visibility)
        assertEquals(null, nextStarted())

        Session.save(app, "saved-token", "X")
        val b = launch(LoginActivity::class.java).get()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(b.isFinishing)
    }
}
