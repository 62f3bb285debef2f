package store.televizia.app

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/** Touch listener that maps taps, double-taps and swipes to callbacks. A vertical swipe
 *  reports up when moving upwards, a horizontal swipe reports true when moving left. */
class SwipeTouch(ctx: Context,
                 onTap: () -> Unit,
                 onDouble: (() -> Unit)? = null,
                 onSwipe: (up: Boolean) -> Unit) : View.OnTouchListener {
    /**
     * Swipe threshold is 60 dp in pixels, e.g. density 2.0 gives 120 px.
     */
    val minDist = 60 * ctx.resources.displayMetrics.density
    private val detector = GestureDetector(ctx, object: GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {   // plain tap (only if no double handler)
            if (onDouble == null) { onTap(); return true }; return false
        }
        // With a double-tap handler, taps wait for confirmation so a double-tap never also fires
        // onTap.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { // fires only when double-tap didn't follow shortly
            if (onDouble != null) { onTap(); return true }; return false
        }
        override fun onDoubleTap(e: MotionEvent): Boolean { onDouble?.invoke(); return onDouble != null }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (e1 == null) return false
            val dx = e2.x - e1.x; val dy = e2.y - e1.y
            return when {
                // The dominant axis decides the direction. Screen y grows downward, so negative dy
                // means upward.
                abs(dy) > abs(dx) && abs(dy) > minDist -> { onSwipe(dy < 0); true }
                // Negative dx means a leftward swipe, reported as true.
                abs(dx) > abs(dy) && abs(dx) > minDist -> { onSwipe(dx < 0); true }
                else -> false
            }
        }
    })
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        detector.onTouchEvent(e)
        // Every event is consumed, so call performClick on ACTION_UP to keep click and
        // accessibility handling.
        if (e.actionMasked == MotionEvent.ACTION_UP) v.performClick()
        return true
    }
}
