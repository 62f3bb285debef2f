/*
 * Places a small box holding an optional text label above a QR image in a corner of the
 * FrameLayout that contains the given player view. Size, text, timing and corner are read from
 * RemoteConfig on each attach. The box carries TAG, so a repeated attach first removes the
 * previous box. When a period is set, a Runnable that reposts itself toggles the box's visibility,
 * and it is removed when the box detaches from the window. If pv's parent is not a FrameLayout,
 * nothing is removed or added.
 */
package store.televizia.app

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * QR ოვერლეი (ზედა წარწერა + QR სურათი R.drawable.qr_overlay) პლეერის კუთხეში.
 * პარამეტრები RemoteConfig-იდან:
 *
 *   • overlay.qr_on       — ჩართულია თუ არა საერთოდ (true)
 *   • overlay.qr_size_dp  — ზომა dp-ში (64, 32..160)
 *   • overlay.qr_text     — წარწერა სურათის ზემოთ (ცარიელი = წარწერის გარეშე)
 *   • overlay.qr_every_min— ყოველ N წუთში გამოჩნდეს (0 = ყოველთვის)
 *   • overlay.qr_show_sec — რამდენ წამს ჩანს (20, 5..600)
 *   • overlay.qr_corner   — "bl"/"br"/"tl"/"tr" (bl ნაგულისხმევი)
 */
object QrOverlay {

    /**
     * Only the box gets this tag, so findViewWithTag on the parent finds the box from an earlier
     * attach.
     */
    private const val TAG = "tv_qr_overlay"

    /** ძველ ოვერლეის შლის pv-ის FrameLayout მშობლიდან და, თუ ჩართულია, ახალს ამატებს. */
    fun attach(pv: View) {
        (pv.parent as? FrameLayout)?.findViewWithTag<View>(TAG)?.let { (pv.parent as FrameLayout).removeView(it) }

        // Removal runs before this check, so switching the flag off clears an overlay already on
        // screen at the next attach.
        if (!RemoteConfig.b("overlay.qr_on", true)) return

        val parent = pv.parent as? FrameLayout ?: return
        val ctx = pv.context
        val d = ctx.resources.displayMetrics.density
        // Out-of-range values are clamped: 300 becomes 160 and 10 becomes 32. A negative every_min
        // becomes 0, which means always visible.
        val sizeDp = RemoteConfig.i("overlay.qr_size_dp", 64).coerceIn(32, 160)
        val text = RemoteConfig.s("overlay.qr_text", "MEDIA.EXAMPLE")
        val everyMin = RemoteConfig.i("overlay.qr_every_min", 0).coerceAtLeast(0)
        val showSec = RemoteConfig.i("overlay.qr_show_sec", 20).coerceIn(5, 600)
        val corner = RemoteConfig.s("overlay.qr_corner", "bl")

        // Any value not listed, including an empty string, falls back to bottom-start.
        val cornerGravity = when (corner) {
            "br" -> Gravity.BOTTOM or Gravity.END
            "tl" -> Gravity.TOP or Gravity.START
            "tr" -> Gravity.TOP or Gravity.END
            else -> Gravity.BOTTOM or Gravity.START
        }

        // წარწერა ფონის გარეშე, ჩრდილით, რომ ნებისმიერ კადრზე იკითხებოდეს.
        val drawH = (sizeDp * d).toInt()
        // A blank text gives a null label, and the box then holds only the image.
        val label: TextView? = if (text.isNotBlank()) TextView(ctx).apply {
            setText(text)
            setTextColor(Color.WHITE)
            textSize = 9f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            setShadowLayer(3f, 0f, 1f, Color.BLACK)
            isFocusable = false
        } else null
        // Label width in pixels plus 8dp of padding. At density 2, text measuring 100px gives 100
        // + 16 = 116.
        val textWidth = label?.let { tv ->
            (tv.paint.measureText(text) + (8 * d).toInt()).toInt()
        } ?: 0
        // The box is as wide as the wider of the image and the label, so the label is not clipped.
        // With 64dp at density 2, drawH is 128, which beats a 116px label.
        val boxW = maxOf(drawH, textWidth)

        val box = LinearLayout(ctx).apply {
            tag = TAG
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = false
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // The elevation makes the box draw above sibling views that have a lower elevation.
            elevation = 6f * d
            label?.let { addView(it, LinearLayout.LayoutParams(boxW, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        }
        ImageView(ctx).apply {
            setImageResource(R.drawable.qr_overlay)
            scaleType = ImageView.ScaleType.FIT_CENTER
            isFocusable = false
        }.also { iv ->
            box.addView(iv, LinearLayout.LayoutParams(
                drawH,
                drawH
            ).apply { topMargin = (2 * d).toInt(); this.gravity = Gravity.CENTER_HORIZONTAL })
        }

        // The width matches the children, the gravity pins the box to the chosen corner, and all
        // four sides get 14dp margins.
        val boxLp = FrameLayout.LayoutParams(boxW, ViewGroup.LayoutParams.WRAP_CONTENT, cornerGravity).apply {
            setMargins((14 * d).toInt(), (14 * d).toInt(), (14 * d).toInt(), (14 * d).toInt())
        }
        parent.addView(box, boxLp)

        // With everyMin at 0, the box stays visible and no timer is posted.
        if (everyMin > 0) {
            var shownFlag = false
            box.visibility = View.GONE
            // მონაცვლეობით: showSec წამი ჩანს, everyMin წუთი დამალულია.
            val tick = object : Runnable {
                override fun run() {
                    // The box starts GONE, and the first run makes it visible. With showSec 20 and
                    // everyMin 5, it stays visible 20s, hides for 300s, and repeats.
                    shownFlag = !shownFlag
                    box.visibility = if (shownFlag) View.VISIBLE else View.GONE
                    val delay = if (shownFlag) showSec * 1000L else everyMin * 60_000L
                    box.postDelayed(this, delay)
                }
            }
            // პირველი ჩვენება 15 წამის შემდეგ.
            box.postDelayed(tick, 15_000L)
            // ფანჯრიდან მოხსნისას ტაიმერი ჩერდება.
            box.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                // This drops the pending toggle once the box leaves the window, for example when a
                // later attach removes it, so the loop ends.
                override fun onViewDetachedFromWindow(v: View) { v.removeCallbacks(tick) }
            })
        }
    }

}
