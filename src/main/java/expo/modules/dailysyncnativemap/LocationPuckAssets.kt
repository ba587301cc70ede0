/*
 * Draws and caches the three bitmaps of the map's user-location marker: a white-ringed blue dot, a
 * blue triangle for heading, and a faint blue halo. getPuck builds them once with double-checked
 * locking on a volatile field. Later calls reuse that puck, so the density of the first context
 * fixes the sizes for every later call.
 */
package expo.modules.dailysyncnativemap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.plugin.LocationPuck2D

/**
 * Provides custom location puck (user location dot) for the map.
 * Sizes are density-aware.
 */
internal object LocationPuckAssets {

    @Volatile
    private var cachedPuck: LocationPuck2D? = null

    fun getPuck(context: Context): LocationPuck2D {
        val existing = cachedPuck
        if (existing != null) return existing
        return synchronized(this) {
            // The second check inside the lock makes two racing callers build the puck only once.
            cachedPuck ?: buildPuck(context).also { cachedPuck = it }
        }
    }

    private fun buildPuck(context: Context): LocationPuck2D {
        val density = context.resources.displayMetrics.density
        // The canvas is 64 dp square but never under 64 px; at density 2.0 it is 128 px with its
        // centre at 64.
        val sizePx = (64f * density).toInt().coerceAtLeast(64)
        val centerPx = sizePx / 2f
        val radiusPx = 8.4f * density
        val ringWidthPx = 2f * density
        // The dot radius is the ring radius minus the ring width, 8.4 - 2 = 6.4 dp, leaving a 2 dp
        // white band around the blue; it is floored at 1 px.
        val dotRadiusPx = (radiusPx - ringWidthPx).coerceAtLeast(1f)

        val topBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val topCanvas = Canvas(topBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isDither = true
        }

        // Outer ring (white with soft shadow)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.setShadowLayer(3f * density, 0f, 1.5f * density, Color.argb(70, 0, 0, 0))
        topCanvas.drawCircle(centerPx, centerPx, radiusPx, paint)

        // Inner filled circle (blue)
        paint.clearShadowLayer()
        paint.color = Color.rgb(22, 119, 255)
        topCanvas.drawCircle(centerPx, centerPx, dotRadiusPx, paint)

        // Direction bearing layer: up-pointing triangle
        val bearingBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val bearingCanvas = Canvas(bearingBitmap)
        val arrowPath = Path().apply {
            // Points are fixed dp offsets whose base runs from 25.2 to 38.8 dp, centred on 32 dp,
            // the horizontal centre of an uncoerced canvas, with the apex 13.5 dp from the top.
            moveTo(centerPx, 13.5f * density)
            lineTo(38.8f * density, 27.5f * density)
            lineTo(25.2f * density, 27.5f * density)
            close()
        }
        val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        arrowPaint.isDither = true
        arrowPaint.style = Paint.Style.FILL
        arrowPaint.color = Color.rgb(22, 119, 255)
        bearingCanvas.drawPath(arrowPath, arrowPaint)

        // Shadow layer (translucent circle, slightly offset downwards)
        val shadowBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val shadowCanvas = Canvas(shadowBitmap)
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.color = Color.argb(40, 22, 119, 255)
        // The halo radius of 11.5 dp exceeds the 8.4 dp ring, and it is shifted 1 dp down.
        shadowCanvas.drawCircle(centerPx, centerPx + 1f * density, density * 11.5f, shadowPaint)

        // The images are passed positionally as the top, bearing and shadow layers.
        return LocationPuck2D(
            ImageHolder.from(topBitmap),
            ImageHolder.from(bearingBitmap),
            ImageHolder.from(shadowBitmap),
        )
    }
}
