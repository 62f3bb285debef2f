package store.televizia.app

import android.content.Context

/** One app-wide StreamController, created lazily from the application context. */
object StreamHub {
    private var controller: StreamController? = null

    fun get(ctx: Context): StreamController {
        return controller ?: StreamController(ctx.applicationContext).also { sc ->
            val app = ctx.applicationContext
            sc.refresher = { url -> ChannelRefresher.refresh(app, url) }
            controller = sc
        }
    }

    /** Current instance without forcing one into existence. */
    fun peek(): StreamController? = controller

    /**
     * Clearing the field means the next get() builds a fresh controller.
     */
    fun release() { controller?.release(); controller = null }
}
