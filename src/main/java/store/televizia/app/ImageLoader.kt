package store.televizia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Channel logos: memory cache, three download threads, and a tag check so a recycled row
 *  only shows the logo it still waits for. */
object ImageLoader {
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    // Sized in KB: about 1/16 of the heap.
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 16).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
    }

    fun show(url: String, iv: ImageView, name: String) {
        iv.tag = url
        iv.contentDescription = name
        if (url.isBlank()) { iv.setImageDrawable(null); return }
        cache.get(url)?.let { iv.setImageBitmap(it); return }
        iv.setImageDrawable(null)   // placeholder until the download ends
        pool.execute {
            val bmp = fetch(url) ?: return@execute   // a failure keeps the placeholder
            cache.put(url, bmp)
            main.post { if (iv.tag == url) iv.setImageBitmap(bmp) }
        }
    }

    private fun fetch(url: String): Bitmap? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
        }
        try {
            if (conn.responseCode in 200..299) conn.inputStream.use { BitmapFactory.decodeStream(it) } else null
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
