package store.televizia.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL

/** The stub server's test-only calls (stubs/server.py, /stub/...). */
object Stub {
    const val USER = "user@example.com"
    const val PASS = "secret1"

    fun call(path: String, body: String? = null): String {
        val c = URL("https://tv-portal.example/stub/$path").openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val s = if (c.responseCode < 400) c.inputStream else c.errorStream
        return s?.bufferedReader()?.use { it.readText() } ?: ""
    }

    fun grant(email: String = USER) = call("grant?email=$email")
    fun config(cfg: JSONObject) = call("config", cfg.toString())
    fun log(): String = call("log")
}

/** Base of the app's tests: a clean stub and clean singletons for every test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun cleanState() {
        Stub.call("reset")
        ChannelHolder.reset()
        // Singletons outlive a test's application: drop what they cached from the last one.
        for ((obj, names) in listOf(UserLists to listOf("favs", "hid"), Gate to listOf("dialog"), Device to listOf("remote"))) {
            for (n in names) obj.javaClass.getDeclaredField(n).apply { isAccessible = true }.set(obj, null)
        }
        Gate::class.java.getDeclaredField("updateDeclined").apply { isAccessible = true }.setBoolean(Gate, false)
        ChannelRefresher::class.java.getDeclaredField("last").apply { isAccessible = true }.setLong(ChannelRefresher, 0L)
    }

    @After
    fun releasePlayer() = StreamHub.release()

    /** Runs the main looper until [cond] holds, while background threads work. */
    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Logs in through the app's own Api and keeps the session, as LoginActivity does. */
    fun signIn() {
        Stub.grant()
        val r = Api.login(Stub.USER, Stub.PASS)
        Session.save(app, r.token!!, r.name)
    }
}
