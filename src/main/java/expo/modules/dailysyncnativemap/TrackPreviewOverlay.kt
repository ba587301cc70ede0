/*
 * Draws a route preview on a Mapbox map and maps screen taps back to a distance along that route.
 * The preview has a blue track line with an optional gradient and direction arrows, plus circle
 * markers, text labels and pin icons from a second pair of GeoJSON sources. Callers set the JSON
 * strings and coordinates, then call applyLine and applyMarkers. Each apply call reads the current
 * style, creates sources and layers on first use, later only swaps source data, and removes them
 * when its JSON is null or empty. Layers are inserted relative to whichever sibling layers already
 * exist, so the two apply calls may run in either order and still stack the same way. Marker
 * images are drawn on a Canvas at screen density and added to the style when missing.
 */
package expo.modules.dailysyncnativemap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Log
import com.mapbox.bindgen.Value
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.circleLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolPlacement
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolZOrder
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import kotlin.math.pow

class TrackPreviewOverlay(private val map: MapView) {
    /**
     * GeoJSON for the track source. A null or empty value makes applyLine remove the line layer,
     * the arrow layer and the source.
     */
    var lineJSON: String? = null
    /**
     * Expression JSON set as the line layer's line-gradient. It is applied only when non-empty,
     * and it depends on the lineMetrics flag that applyLine sets on the source.
     */
    var gradientJSON: String? = null
    /**
     * Single GeoJSON string fed to both marker sources. Feature properties read by the layers are
     * icon, kind, color, radius, strokeWidth and label.
     */
    var markersJSON: String? = null
    /**
     * Points read by pickDistance. Indices 0 and 1 are longitude and latitude, index 2 is the
     * value interpolated into the result, and two neighbours form a segment only when their index
     * 3 values are equal.
     */
    var coordinates: List<List<Double>> = emptyList()

    /**
     * At least two coordinates are needed to form one segment. While this is false, pickDistance
     * returns null without projecting anything.
     */
    val isActive: Boolean
        get() = !lineJSON.isNullOrEmpty() && coordinates.size > 1

    /**
     * Every id shares PREFIX. The apply methods test these exact ids with styleLayerExists and
     * styleSourceExists, so repeated calls reuse existing objects instead of adding duplicates.
     */
    private val source = "$PREFIX-preview-source"
    private val line = "$PREFIX-preview-line"
    private val arrows = "$PREFIX-preview-arrows"
    private val markerSource = "$PREFIX-preview-marker-source"
    private val markerIconSource = "$PREFIX-preview-marker-icon-source"
    private val markers = "$PREFIX-preview-markers"
    private val markerLabels = "$PREFIX-preview-markers-label"
    private val markerIcons = "$PREFIX-preview-markers-icon"
    private val distanceLabels = "$PREFIX-preview-distance-label"

    fun applyLine() {
        // With no style loaded, nothing happens and nothing is remembered, so the call must be
        // repeated once a style exists.
        val style = map.mapboxMap.styleDeprecated ?: return
        val line = lineJSON
        try {
            // Images go in before the arrow layer below refers to "track-arrow" by name.
            registerMarkerImagesIfNeeded(style)
            if (line.isNullOrEmpty()) {
                // Layers are removed before the source they read from. The arrows go first because
                // they sit on the same source as the line.
                if (style.styleLayerExists(arrows)) style.removeStyleLayer(arrows)
                if (style.styleLayerExists(this.line)) {
                    style.removeStyleLayer(this.line)
                }
                if (style.styleSourceExists(source)) style.removeStyleSource(source)
                return
            }
            if (style.styleSourceExists(source)) {
                // An existing source only gets its data replaced, leaving its layers and their
                // order untouched. If the JSON fails to parse, the cast throws and the catch below
                // logs it.
                style.setStyleSourceProperty(source, "data", Value.fromJson(line).value as Value)
            } else {
                style.addSource(
                    geoJsonSource(source) {
                        data(line)
                        // lineMetrics is what lets the line-gradient expression use progress along
                        // the line. Tolerance 0.0 keeps every vertex instead of simplifying the
                        // geometry.
                        lineMetrics(true)
                        tolerance(0.0)
                    },
                )
            }
            if (!style.styleLayerExists(this.line)) {
                val layer = lineLayer(this.line, source) {
                    lineWidth(5.0)
                    lineOpacity(1.0)
                    lineEmissiveStrength(1.0)
                    lineCap(LineCap.ROUND)
                    lineJoin(LineJoin.ROUND)
                    lineColor("#3b82f6")
                }
                when {
                    style.styleLayerExists(arrows) -> style.addLayerBelow(
                        layer,
                        arrows,
                    )
                    style.styleLayerExists(markers) -> style.addLayerBelow(
                        layer,
                        markers,
                    )
                    style.styleLayerExists(markerLabels) -> style.addLayerBelow(
                        layer,
                        markerLabels,
                    )
                    else -> addOverlay(layer)
                }
            }
            // Runs on every call so width, emissive strength and any gradient are reapplied to the
            // line layer.
            applyGradient()
            if (!style.styleLayerExists(arrows)) {
                // Arrows repeat along the line geometry every 110 px. keepUpright false stops them
                // from flipping, so they keep pointing in drawing direction.
                val layer = symbolLayer(arrows, source) {
                    symbolPlacement(SymbolPlacement.LINE)
                    symbolSpacing(110.0)
                    iconImage("track-arrow")
                    iconSize(0.65)
                    iconAllowOverlap(true)
                    iconIgnorePlacement(true)
                    iconKeepUpright(false)
                }
                when {
                    style.styleLayerExists(markers) -> style.addLayerBelow(
                        layer,
                        markers,
                    )
                    style.styleLayerExists(markerLabels) -> style.addLayerBelow(
                        layer,
                        markerLabels,
                    )
                    style.styleLayerExists(this.line) -> style.addLayerAbove(
                        layer,
                        this.line,
                    )
                    else -> addOverlay(layer)
                }
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed. Steps that ran before the failure stay applied, so
            // the style can be left partly updated.
            Log.w("TrackPreview", "Cannot update track", e)
        }
    }

    /**
     * Does nothing until applyLine has created the line layer. The gradient paints over the
     * layer's solid lineColor.
     */
    fun applyGradient() {
        val style = map.mapboxMap.styleDeprecated ?: return
        if (!style.styleLayerExists(line)) return
        try {
            style.setStyleLayerProperty(line, "line-emissive-strength", Value.valueOf(1.0))
            style.setStyleLayerProperty(line, "line-width", Value.valueOf(5.0))
            val gradient = gradientJSON
            if (!gradient.isNullOrEmpty()) {
                // An empty gradientJSON or an unparsable one leaves whatever gradient the layer
                // already carries; it is not cleared here.
                Value.fromJson(gradient).value?.let { value ->
                    style.setStyleLayerProperty(line, "line-gradient", value)
                }
            }
        } catch (e: Exception) {
            Log.w("TrackPreview", "Cannot update gradient", e)
        }
    }

    fun applyMarkers() {
        val style = map.mapboxMap.styleDeprecated ?: return
        try {
            registerMarkerImagesIfNeeded(style)
            val json = markersJSON
            if (json.isNullOrEmpty()) {
                // Layers are removed first and sources after, the same rule as in applyLine, since
                // the label and circle layers read markerSource.
                listOf(markerIcons, markerLabels, distanceLabels, this.markers).forEach {
                    if (style.styleLayerExists(it)) style.removeStyleLayer(it)
                }
                listOf(markerIconSource, markerSource).forEach {
                    if (style.styleSourceExists(it)) style.removeStyleSource(it)
                }
                return
            }
            // Both sources receive identical data. Circles and labels read markerSource, while the
            // icon layer reads markerIconSource.
            listOf(markerSource, markerIconSource).forEach { id ->
                if (style.styleSourceExists(id)) {
                    style.setStyleSourceProperty(id, "data", Value.fromJson(json).value as Value)
                } else {
                    style.addSource(
                        geoJsonSource(id) { data(json) },
                    )
                }
            }
            if (!style.styleLayerExists(this.markers)) {
                // Circles are drawn only for features with no icon property and a kind other than
                // "km". For example, {kind:"km", label:"5"} gets no circle, but it still gets text
                // from the distance-label layer.
                val layer = circleLayer(this.markers, markerSource) {
                    filter(
                        Expression.all(
                            Expression.not(
                                Expression.has("icon"),
                            ),
                            Expression.neq(
                                Expression.get("kind"),
                                Expression.literal(
                                    "km",
                                ),
                            ),
                        ),
                    )
                    // Missing properties fall back to the literal defaults: blue fill, radius 5
                    // and stroke width 1.5.
                    circleColor(
                        Expression.coalesce(
                            Expression.get(
                                "color",
                            ),
                            Expression.literal(
                                "#3b82f6",
                            ),
                        ),
                    )
                    circleRadius(
                        Expression.coalesce(
                            Expression.get(
                                "radius",
                            ),
                            Expression.literal(
                                5.0,
                            ),
                        ),
                    )
                    circleStrokeColor("#FFFFFF")
                    circleStrokeWidth(
                        Expression.coalesce(
                            Expression.get(
                                "strokeWidth",
                            ),
                            Expression.literal(
                                1.5,
                            ),
                        ),
                    )
                }
                // Circles go above the arrows, else above the line, else on top as an overlay, so
                // markers cover the track.
                val anchor = when {
                    style.styleLayerExists(arrows) -> arrows
                    style.styleLayerExists(line) -> line
                    else -> null
                }
                if (anchor != null) {
                    style.addLayerAbove(
                        layer,
                        anchor,
                    )
                } else {
                    addOverlay(layer)
                }
            }
            // Built in this order because markerLabels is placed above distanceLabels, which is
            // itself placed above the circle layer created just before. Existing layers are
            // skipped so reruns add nothing.
            listOf(distanceLabels to false, markerLabels to true).forEach { (id, hasIcon) ->
                if (style.styleLayerExists(id)) return@forEach
                val layer = symbolLayer(id, markerSource) {
                    // distanceLabels takes features without an icon and markerLabels takes
                    // features with one, so each feature's label is drawn by exactly one of the
                    // two.
                    filter(
                        if (hasIcon) {
                            Expression.has("icon")
                        } else {
                            Expression.not(
                                Expression.has(
                                    "icon",
                                ),
                            )
                        },
                    )
                    textField(
                        Expression.coalesce(
                            Expression.get(
                                "label",
                            ),
                            Expression.literal(""),
                        ),
                    )
                    textSize(11.0)
                    // Icons are anchored at their bottom on the point, so icon labels hang below
                    // it: anchor TOP with a 0.4 em offset down. Plain labels are centred on the
                    // point.
                    textAnchor(if (hasIcon) TextAnchor.TOP else TextAnchor.CENTER)
                    textOffset(listOf(0.0, if (hasIcon) 0.4 else 0.0))
                    // Icon labels always show. Distance labels can be hidden by collision, and
                    // textIgnorePlacement false on both means they still block other text.
                    textAllowOverlap(hasIcon)
                    textIgnorePlacement(false)
                    textColor("#FFFFFF")
                    textHaloColor("#000000")
                    textHaloWidth(1.5)
                }
                style.addLayerAbove(
                    layer,
                    if (hasIcon) distanceLabels else this.markers,
                )
            }
            if (!style.styleLayerExists(markerIcons)) {
                // Icons go above markerLabels, so pins cover label text. SymbolZOrder.SOURCE draws
                // them in feature order, and placement is not ignored, so icons still collide with
                // other symbols.
                style.addLayerAbove(
                    symbolLayer(markerIcons, markerIconSource) {
                        filter(
                            Expression.has(
                                "icon",
                            ),
                        )
                        iconImage(
                            Expression.get(
                                "icon",
                            ),
                        )
                        iconAnchor(IconAnchor.BOTTOM)
                        iconSize(0.85)
                        iconAllowOverlap(true)
                        iconIgnorePlacement(false)
                        symbolZOrder(SymbolZOrder.SOURCE)
                    },
                    markerLabels,
                )
            }
        } catch (e: Exception) {
            Log.w("TrackPreview", "Cannot update markers", e)
        }
    }

    // Returns the interpolated track distance of the nearest segment within 28dp of the screen point.
    fun pickDistance(x: Double, y: Double): Double? {
        // Stops early when there is no line or fewer than two points to form a segment.
        if (!isActive) return null
        var best: Double? = null
        var previous: List<Double>? = null
        var previousPoint: ScreenCoordinate? = null
        // Squared pixels, so comparisons need no square root. At density 2, 28 dp is 56 px and the
        // threshold is 3136.
        var threshold = (28.0 * map.resources.displayMetrics.density).pow(2.0)
        for (coordinate in coordinates) {
            // A short or non-finite entry resets the chain, so no segment can bridge across it.
            if (
                coordinate.size < 4 ||
                !coordinate.all { !it.isNaN() && !it.isInfinite() }
            ) {
                previous = null
                previousPoint = null
                continue
            }
            val point = map.mapboxMap.pixelForCoordinate(
                Point.fromLngLat(coordinate[0], coordinate[1]),
            )
            // A segment counts only if the new point projected to finite pixels and it shares its
            // index 3 value with the previous entry.
            if (
                !point.x.isNaN() && !point.x.isInfinite() && !point.y.isNaN() && !point.y.isInfinite() &&
                previous != null && previousPoint != null && previous[3] == coordinate[3]
            ) {
                val dx = point.x - previousPoint.x
                val dy = point.y - previousPoint.y
                val distance = dx * dx + dy * dy
                // Projects the tap onto the segment and clamps to the endpoints. For example, with
                // previous (0,0), point (10,0) and a tap at (4,3), the ratio is 40/100 = 0.4, the
                // nearest point is (4,0) and measured is 9.
                val ratio = if (distance > 0.0) {
                    (((x - previousPoint.x) * dx + (y - previousPoint.y) * dy) / distance).coerceIn(0.0, 1.0)
                } else {
                    // A zero-length segment is measured against its single point.
                    0.0
                }
                val distanceX = previousPoint.x + dx * ratio - x
                val distanceY = previousPoint.y + dy * ratio - y
                val measured = distanceX * distanceX + distanceY * distanceY
                if (measured < threshold) {
                    // Tightening the threshold means a later segment must be strictly closer to
                    // win, so ties keep the earlier one. With index 2 values of 1000 and 1200 and
                    // a ratio of 0.4, best becomes 1080.
                    threshold = measured
                    best = previous[2] + ratio * (coordinate[2] - previous[2])
                }
            }
            // Updated even when the segment was skipped, so the next segment starts from this
            // point.
            previous = coordinate
            previousPoint = point
        }
        return best
    }

    /**
     * Puts the layer below the first location-indicator layer so the user's position stays on top.
     * Without one, the layer goes on top of the whole style.
     */
    private fun addOverlay(layer: Layer) {
        val style = map.mapboxMap.styleDeprecated ?: return
        val anchor = style.styleLayers.firstOrNull { it.type == "location-indicator" }
        if (anchor != null) {
            style.addLayerBelow(
                layer,
                anchor.id,
            )
        } else {
            style.addLayer(layer)
        }
    }

    /**
     * The getStyleImage check adds only the images this style lacks. Each image has its own try,
     * so a failure on one never blocks the rest.
     */
    private fun registerMarkerImagesIfNeeded(style: Style) {
        val names = listOf("wpt-aid", "wpt-check", "wpt-pin", "track-start", "track-end", "track-arrow")
        val density = map.resources.displayMetrics.density
        names.forEach { name ->
            try {
                if (style.getStyleImage(name) != null) return@forEach
                style.addImage(name, generateMarkerBitmap(name, density))
            } catch (e: Exception) {}
        }
    }

    /**
     * Shapes are laid out in dp and scaled by density. The bitmap side is at least 32 px, and 38
     * px tall for pins, even on low-density screens.
     */
    private fun generateMarkerBitmap(name: String, density: Float): Bitmap {
        if (name == "track-arrow") {
            // A 32 dp square holding an arrowhead that points toward +x. The tip is at (28,16)
            // with the notch at (13,16), so at density 2 the bitmap is 64 px.
            val size = (32f * density).toInt().coerceAtLeast(32)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val path = Path().apply {
                moveTo(28f * density, 16f * density)
                lineTo(8f * density, 9f * density)
                lineTo(13f * density, 16f * density)
                lineTo(8f * density, 23f * density)
                close()
            }
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                // Near-opaque white fill (alpha 242) with a faint dark outline (alpha 102).
                color = Color.argb(242, 255, 255, 255)
            }
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1.5f * density
                strokeJoin = Paint.Join.ROUND
                color = Color.argb(102, 0, 0, 0)
            }
            canvas.drawPath(path, fill)
            canvas.drawPath(path, stroke)
            return bitmap
        }

        // Pin canvas of 32 by 38 dp. The extra height leaves room for the tip at 36 dp and the
        // drop shadow below it.
        val baseWidth = (32f * density).toInt().coerceAtLeast(32)
        val baseHeight = (38f * density).toInt().coerceAtLeast(38)
        val bitmap = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Body colour for each image name. Any other name gets the same amber as wpt-pin.
        val color = when (name) {
            "track-start" -> Color.parseColor("#10B981")
            "track-end" -> Color.parseColor("#EF4444")
            "wpt-pin" -> Color.parseColor("#D97706")
            "wpt-aid" -> Color.parseColor("#0284C7")
            "wpt-check" -> Color.parseColor("#E11D48")
            else -> Color.parseColor("#D97706")
        }

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.FILL
            // The soft shadow is offset 1.5 dp downward beneath the pin body.
            setShadowLayer(2f * density, 0f, 1.5f * density, Color.argb(90, 0, 0, 0))
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
            strokeJoin = Paint.Join.ROUND
        }
        val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            style = Paint.Style.FILL
        }
        val glyphStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 1.8f * density
            strokeCap = Paint.Cap.ROUND
        }

        // The round head is centred at (16,15) with radius 13, spanning x from 3 to 29 dp.
        val centerX = 16f * density
        val centerY = 15f * density
        val radius = 13f * density
        val tipY = 36f * density
        // Starts at the tip and curves up the left side to the head's centre height. The arc runs
        // from 180° across the top, clockwise in Android's angles, to the right side, then curves
        // back down to the tip.
        val bulbPath = Path().apply {
            moveTo(centerX, tipY)
            cubicTo(10f * density, 27f * density, 3f * density, 21f * density, 3f * density, centerY)
            arcTo(
                RectF(
                    centerX - radius,
                    centerY - radius,
                    centerX + radius,
                    centerY + radius,
                ),
                180f,
                180f,
                false,
            )
            cubicTo(29f * density, 21f * density, 22f * density, 27f * density, centerX, tipY)
            close()
        }
        canvas.drawPath(bulbPath, fill)
        canvas.drawPath(bulbPath, stroke)

        // Draws a white glyph inside the head for each name: a flag for wpt-check, a play triangle
        // for track-start, a two-by-two checkered flag for track-end, a cross for wpt-aid and a
        // dot for wpt-pin.
        when (name) {
            "wpt-check" -> {
                val x = 12f * density
                val y = 9f * density
                canvas.drawLine(x, y, x, 22f * density, glyphStroke)
                canvas.drawPath(
                    Path().apply {
                        moveTo(x, y)
                        lineTo(21f * density, 12.5f * density)
                        lineTo(x, 16f * density)
                        close()
                    },
                    glyph,
                )
            }
            "track-start" -> canvas.drawPath(
                Path().apply {
                    moveTo(12.5f * density, 9.5f * density)
                    lineTo(21.5f * density, centerY)
                    lineTo(12.5f * density, 20.5f * density)
                    close()
                },
                glyph,
            )
            "track-end" -> {
                val x = 11f * density
                val y = 8f * density
                val cellWidth = 5f * density
                val cellHeight = 4f * density
                val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = Color.BLACK
                    style = Paint.Style.FILL
                }
                // The flag cells alternate white and black over a 10 by 8 dp area, and a thin
                // white border is drawn around them last.
                canvas.drawLine(x, y, x, 22f * density, glyphStroke)
                canvas.drawRect(x, y, x + cellWidth, y + cellHeight, glyph)
                canvas.drawRect(x + cellWidth, y + cellHeight, x + 2f * cellWidth, y + 2f * cellHeight, glyph)
                canvas.drawRect(x + cellWidth, y, x + 2f * cellWidth, y + cellHeight, dark)
                canvas.drawRect(x, y + cellHeight, x + cellWidth, y + 2f * cellHeight, dark)
                canvas.drawRect(
                    x,
                    y,
                    x + 2f * cellWidth,
                    y + 2f * cellHeight,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        this.color = Color.WHITE
                        style = Paint.Style.STROKE
                        strokeWidth = 1f * density
                    },
                )
            }
            "wpt-aid" -> {
                // Horizontal bar of the cross. Its top reuses radius (13 dp), so the bar spans y
                // 13 to 17 around the head's centre at 15.
                canvas.drawRoundRect(
                    RectF(10f * density, radius, 22f * density, 17f * density),
                    1f * density,
                    1f * density,
                    glyph,
                )
                // Vertical bar from 9 to 21 dp, centred on x = 16 like the horizontal bar.
                canvas.drawRoundRect(
                    RectF(14f * density, 9f * density, 18f * density, 21f * density),
                    1f * density,
                    1f * density,
                    glyph,
                )
            }
            "wpt-pin" -> canvas.drawCircle(centerX, centerY, 4f * density, glyph)
            else -> {}
        }

        return bitmap
    }

    companion object {
        /**
         * Shared prefix for every source and layer id built in the instance fields above.
         */
        private const val PREFIX = "dailysync"
    }
}
