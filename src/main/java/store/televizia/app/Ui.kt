package store.televizia.app

import android.os.Handler
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Shared UI helpers. */
object Ui {
    private val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun timeOf(ms: Long): String = fmt.format(Date(ms))

    fun mmss(ms: Long): String {
        // Negative input clamps to 0. For example, 3725000 ms gives "1:02:05" and 65000 ms gives
        // "1:05".
        val s = (ms / 1000).coerceAtLeast(0)
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
               else String.format("%d:%02d", s / 60, s % 60)
    }

    /** 0..100 progress through a programme (0 when unknown). */
    fun progressOf(p: Program?): Int {
        if (p == null || p.stop <= p.start) return 0
        val now = System.currentTimeMillis()
        // Multiply before dividing to keep integer precision. 30 minutes into a 60-minute
        // programme gives 50.
        return (((now - p.start) * 100 / (p.stop - p.start)).toInt()).coerceIn(0, 100)
    }

    /** Update [tv] with the current HH:mm every 10 s until the caller removes the callback. */
    fun startClock(tv: TextView, h: Handler, tick: () -> Unit = {}): Runnable {
        val r = object : Runnable {
            // Reschedules itself, so it keeps running until the returned Runnable is removed from
            // h.
            override fun run() { tv.text = fmt.format(Date()); tick(); h.postDelayed(this, 10_000) }
        }
        h.post(r)
        return r
    }
}
