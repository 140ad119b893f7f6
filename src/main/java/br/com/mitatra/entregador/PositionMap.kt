/*
 * Shows a recent position as a dot at the view center over map tiles downloaded at a fixed zoom. A
 * main-thread timer rereads the stored fix every five seconds and calls position, which computes
 * fractional tile coordinates, evicts far tiles and queues missing neighbours on one background
 * worker. Decoded tiles come back through main.post, so the cache changes only on the main thread.
 */
package br.com.mitatra.entregador

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.View
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** Live GPS position rendered from public OpenStreetMap raster tiles used as a slippy map. */
class PositionMap(c: Context, lat: Double?, lon: Double?) : View(c) {
    /**
     * Decoded tiles keyed by column and row.
     */
    private val tiles = mutableMapOf<Pair<Int, Int>, Bitmap>()
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set while a batch downloads; requests made meanwhile are dropped until the next refresh.
     */
    private val loading = AtomicBoolean(false)
    private val prefs = c.getSharedPreferences("letsgo_config", Context.MODE_PRIVATE)
    private var x: Double? = null
    private var y: Double? = null
    private var failed = false
    /**
     * Checked by the worker between downloads; once set, arriving tiles are recycled, not cached.
     */
    @Volatile private var disposed = false
    private var available = false
    private val zoom = 15
    private val scale = 1 shl zoom

    private val refresh = object : Runnable {
        override fun run() {
            if (disposed) return
            val latitude = prefs.getString("gps_lat", null)?.toDoubleOrNull()
            val longitude = prefs.getString("gps_lng", null)?.toDoubleOrNull()
            val capturedAt = prefs.getLong("gps_sent_at", 0L)
            val age = System.currentTimeMillis() - capturedAt
            // A fix counts only if both values parse and it is under 90 seconds old; a future
            // timestamp gives a negative age and is rejected.
            available = latitude != null && longitude != null && age >= 0 && age < 90_000
            if (available) position(latitude!!, longitude!!)
            contentDescription = if (available) "Sua posição GPS recente. Dados OpenStreetMap." else "Aguardando posição recente do GPS."
            invalidate()
            main.postDelayed(this, 5_000)
        }
    }

    init {
        minimumHeight = Ui.dp(c, 145)
        if (lat != null && lon != null) {
            available = true
            position(lat, lon)
        }
        // May turn available off again if the stored fix is stale.
        main.post(refresh)
    }

    private fun position(lat: Double, lon: Double) {
        if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return
        // Web Mercator tile coordinates at the current zoom level.
        x = (lon + 180.0) / 360.0 * scale
        val rad = Math.toRadians(lat.coerceIn(-85.0, 85.0))
        // Latitude is clamped since tan diverges at the poles. Example: lat 0 and lon 0 give x = y
        // = 0.5 × 32768 = 16384.
        y = (1.0 - ln(tan(rad / 2.0 + Math.PI / 4.0)) / Math.PI) / 2.0 * scale
        val center = floor(x!!).toInt() to floor(y!!).toInt()
        // Tiles more than two columns or rows from the center are recycled, leaving at most a 5×5
        // block.
        tiles.keys.filter { (tx, ty) -> abs(tx - center.first) > 2 || abs(ty - center.second) > 2 }
            .forEach { tiles.remove(it)?.recycle() }
        // Uncached tiles of the 3×3 block, nearest first so the center loads before the corners.
        val missing = (-1..1).flatMap { dx -> (-1..1).map { dy -> center.first + dx to center.second + dy } }
            .filter { !tiles.containsKey(it) }
            .sortedBy { abs(it.first - center.first) + abs(it.second - center.second) }
        if (missing.isNotEmpty() && loading.compareAndSet(false, true)) worker.execute {
            try {
                for ((tx, ty) in missing) {
                    if (disposed) break
                    try {
                        val connection = URL("https://tile.openstreetmap.org/$zoom/$tx/$ty.png").openConnection() as HttpURLConnection
                        try {
                            connection.setRequestProperty("User-Agent", "CourierApp/2.0 (+https://courier-app.example)")
                            connection.connectTimeout = 4_000; connection.readTimeout = 4_000
                            // An undecodable body yields null and becomes an exception, so it
                            // counts as a failure.
                            val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) } ?: error("Mapa indisponível")
                            main.post {
                                // Any older bitmap under the key is recycled; one success clears
                                // failed.
                                if (!disposed) { tiles.remove(tx to ty)?.recycle(); tiles[tx to ty] = bitmap; failed = false; invalidate() }
                                else bitmap.recycle()
                            }
                        } finally { connection.disconnect() }
                    } catch (_: Throwable) { main.post { failed = true; invalidate() } }
                }
            } finally {
                // Released even on error or interruption, or no later batch could start.
                loading.set(false)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); canvas.drawColor(Ui.tint)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val mapX = x; val mapY = y
        if (available && mapX != null && mapY != null) {
            val size = Ui.dp(context, 220).toFloat()
            for ((tile, bitmap) in tiles) {
                // Offset by distance from the fractional position times tile size, so the position
                // sits at the center: mapX 16384.5 puts tile 16384 half a tile left of center.
                val left = width / 2f + (tile.first - mapX).toFloat() * size
                val top = height / 2f + (tile.second - mapY).toFloat() * size
                canvas.drawBitmap(bitmap, null, RectF(left, top, left + size, top + size), paint)
            }
            paint.color = Ui.dark; canvas.drawCircle(width / 2f, height / 2f, Ui.dp(context, 8).toFloat(), paint)
            paint.color = Color.WHITE; canvas.drawCircle(width / 2f, height / 2f, Ui.dp(context, 3).toFloat(), paint)
        }
        if (!available || tiles.isEmpty()) {
            paint.color = Ui.muted; paint.textSize = Ui.dp(context, 12).toFloat()
            // With a fix but no tiles, failed picks the unavailable or loading message.
            val text = when { !available -> "Aguardando posição recente do GPS"; failed -> "Mapa indisponível · use Navegar"; else -> "Sua posição · carregando mapa…" }
            canvas.drawText(text, Ui.dp(context, 10).toFloat(), Ui.dp(context, 24).toFloat(), paint)
        }
        paint.color = Color.WHITE; canvas.drawRect(0f, height - Ui.dp(context, 19).toFloat(), width.toFloat(), height.toFloat(), paint)
        paint.color = Ui.ink; paint.textSize = Ui.dp(context, 10).toFloat()
        canvas.drawText("© OpenStreetMap · sua posição", Ui.dp(context, 6).toFloat(), height - Ui.dp(context, 5).toFloat(), paint)
    }

    override fun onDetachedFromWindow() {
        // A download finishing after disposed is set recycles its bitmap in its post; removing
        // callbacks also ends the refresh loop.
        disposed = true; worker.shutdownNow(); main.removeCallbacksAndMessages(null)
        tiles.values.forEach { it.recycle() }; tiles.clear(); super.onDetachedFromWindow()
    }
}
