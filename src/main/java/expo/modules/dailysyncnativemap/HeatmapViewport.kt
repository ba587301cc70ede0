/*
 * Plans which zoom-14 heatmap tiles (a 16384 by 16384 grid keyed "14-x-y") to load for a map
 * camera, and checks sets of loaded keys against that plan. cameraInput samples screen points into
 * a longitude/latitude box. tileBounds turns a box into a tile range and shrinks it to the ground
 * the pitched camera can reach. plan orders those tiles nearest-first and caps the count, while
 * isCovered and hasOverlap reuse tileBounds to test a key set against the same range. Nothing is
 * kept between calls.
 */
package expo.modules.dailysyncnativemap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

internal object HeatmapViewport {
  const val MINIMUM_ZOOM = 13.0

  /**
   * True for zoom 13 and up; the 1e-6 slack accepts values a rounding step below 13, and NaN or
   * infinite zoom is rejected.
   */
  fun supports3D(zoom: Double) = zoom.isFinite() && zoom >= MINIMUM_ZOOM - 1.0e-6

  /**
   * Returns a ground distance in the same pixel units as viewportHeight, for pitch clamped to
   * 0–85°; tileBounds divides it by world size. The 0.95 cap keeps the denominator at least 0.05,
   * and sin is floored at 0.001. At pitch 0 the result is 0.01·f/0.001, or 15 view heights; at 45°
   * it is about 1.09 heights. A non-positive height gives Double.MAX_VALUE so this distance never
   * limits.
   */
  fun farGroundDistance(pitch: Double, viewportHeight: Double): Double {
    if (viewportHeight <= 0) return Double.MAX_VALUE
    val focalLength = viewportHeight * 1.5
    val pitchRadians = Math.toRadians(min(85.0, max(0.0, pitch)))
    val zenithRadians =
      1.01 * focalLength / (1.0 - min(MAX_TAN_MULTIPLE, tan(pitchRadians) * HALF_FOV_TANGENT)) - focalLength
    return zenithRadians / max(0.001, sin(pitchRadians))
  }

  /**
   * Screen row at h/2 − 1.5h/tan(pitch), clamped to 0..viewportHeight: at 60° the value is
   * negative and becomes 0, at 80° it is about 0.235h. The 0.001° floor keeps tan nonzero.
   */
  fun horizonRow(pitch: Double, viewportHeight: Double): Double {
    if (viewportHeight <= 0) return 0.0
    val pitchRadians = Math.toRadians(min(85.0, max(0.001, pitch)))
    val focalLength = viewportHeight * 1.5
    return min(
      viewportHeight, max(0.0, viewportHeight / 2.0 - focalLength / tan(pitchRadians))
    )
  }

  /**
   * Top row that cameraInput samples. At pitch 0 the formula is negative and clamps to 0; at 60°
   * it is about 0.036h, at 85° about 0.425h, and it never exceeds half the height.
   */
  fun loadingTopRow(pitch: Double, viewportHeight: Double): Double {
    val pitchRadians = Math.toRadians(min(85.0, max(0.0, pitch)))
    return max(
      0.0,
      viewportHeight * (0.5 - 3.0 * cos(pitchRadians) / (2.0 * sin(pitchRadians) + 1.5))
    )
  }

  /**
   * Builds a box from a 3 by 3 grid of screen points. Samples that coordinateAt maps to null, to
   * non-finite values or to |latitude| > 90 are skipped. The box starts as the center point, so it
   * still holds the center even when every sample is dropped.
   */
  fun cameraInput(
    zoom: Double, centerLon: Double, centerLat: Double, pitch: Double, width: Double,
    height: Double, bearing: Double = 0.0, coordinateAt: (x: Double, y: Double) -> Pair<Double, Double>?
  ): HeatmapViewportInput {
    val topRow = loadingTopRow(pitch, height)
    var west = centerLon; var east = centerLon; var south = centerLat; var north = centerLat
    for (row in listOf(topRow, max(topRow, height / 2.0), height)) {
      for (column in listOf(0.0, width / 2.0, width)) {
        val coordinate = coordinateAt(column, row) ?: continue
        val (longitude, latitude) = coordinate
        if (!longitude.isFinite() || !latitude.isFinite() || abs(latitude) > 90.0) continue
        // Longitude is unwrapped relative to the center into [−180, 180] so a box across the
        // antimeridian stays contiguous: with center 179 and sample −179, delta −358 becomes 2,
        // and east becomes 181.
        var delta = ((longitude - centerLon) % 360.0)
        if (delta > 180.0) delta -= 360.0
        if (delta < -180.0) delta += 360.0
        val unwrappedLongitude = centerLon + delta
        west = min(west, unwrappedLongitude)
        east = max(east, unwrappedLongitude)
        south = min(south, latitude)
        north = max(north, latitude)
      }
    }
    return HeatmapViewportInput(
      zoom = zoom, west = west, south = south, east = east, north = north,
      centerLon = centerLon, centerLat = centerLat, pitch = pitch, viewportHeight = height,
      bearing = bearing
    )
  }

  fun tiles(
    zoom: Double, west: Double, south: Double, east: Double, north: Double,
    centerLon: Double, centerLat: Double, padding: Int = 1, pitch: Double = 0.0,
    viewportHeight: Double = 0.0
  ): List<HeatmapTile> = plan(
    zoom, west, south, east, north, centerLon, centerLat, padding, pitch, viewportHeight
  ).tiles

  private data class TileBounds(
    val left: Int, val right: Int, val top: Int, val bottom: Int, val cx: Int, val cy: Int
  )

  /**
   * Gives an inclusive range of grid columns and rows with padding tiles on each side, or null
   * below MINIMUM_ZOOM. Columns are unwrapped and may fall outside 0..16383; rows are clamped.
   */
  private fun tileBounds(
    zoom: Double, west: Double, south: Double, east: Double, north: Double,
    centerLon: Double, centerLat: Double, padding: Int = 1, pitch: Double = 0.0, viewportHeight: Double = 0.0
  ): TileBounds? {
    if (!supports3D(zoom)) return null
    var latSouth = min(south, north); var latNorth = max(south, north)
    var lonWest = west; var lonEast = east
    val safePadding = max(0, padding)
    /**
     * With a known view height, the box is clipped to a square around the center sized by
     * reachable ground. At zoom 15 and height 1000, world size is 32768·512 px, and a 2000 px
     * reach gives about 0.043° of longitude, half that in latitude at 60°. If clipping leaves
     * nothing, the original box is kept.
     */
    if (viewportHeight > 0) {
      val worldSize = 2.0.pow(zoom) * TILE_SIZE
      val reachable = min(
        farGroundDistance(pitch, viewportHeight), viewportHeight * LOADING_DISTANCE_IN_VIEW_HEIGHTS
      )
      val longitudeHalf = reachable / worldSize * 360.0
      val latitudeHalf = cos(Math.toRadians(centerLat)) * longitudeHalf
      val planeWest = max(lonWest, centerLon - longitudeHalf)
      val planeEast = min(lonEast, centerLon + longitudeHalf)
      val planeSouth = max(latSouth, centerLat - latitudeHalf)
      val planeNorth = min(latNorth, centerLat + latitudeHalf)
      if (planeWest <= planeEast && planeSouth <= planeNorth) {
        lonWest = planeWest; lonEast = planeEast; latSouth = planeSouth; latNorth = planeNorth
      }
    }
    val cx = tileX(centerLon); val cy = tileY(centerLat)
    var left = tileX(lonWest); var right = tileX(lonEast)
    /**
     * West right of east means the box crosses the antimeridian, so east moves one world width on;
     * the loop then shifts the range until the center column is not left of it.
     */
    if (right < left) right += 16384
    while (cx < left) { left -= 16384; right -= 16384 }
    left -= safePadding; right += safePadding
    /**
     * Rows grow southward, so the north edge sets the top row.
     */
    val top = max(0, tileY(latNorth) - safePadding)
    val bottom = min(16383, tileY(latSouth) + safePadding)
    return TileBounds(left, right, top, bottom, cx, cy)
  }

  /**
   * Column on the 16384-wide grid: 0° maps to 8192 and −180° to 0, while 180° gives 16384, which
   * callers wrap with mod.
   */
  private fun tileX(longitude: Double) = floor((longitude + 180.0) / 360.0 * 16384.0).toInt()
  /**
   * Web Mercator row. Latitude is clamped to ±85.051128 so tan and ln stay finite; the equator
   * maps to row 8192.
   */
  private fun tileY(latitude: Double) = run {
    val latitudeRadians = Math.toRadians(min(85.051128, max(-85.051128, latitude)))
    val y = (1.0 - ln(tan(latitudeRadians) + 1.0 / cos(latitudeRadians)) / PI) / 2.0 * 16384.0
    min(16383, max(0, floor(y).toInt()))
  }

  /**
   * Lists tiles nearest the center tile first, with ties ordered by tile key. With a view height,
   * the range is clipped to the radius window and cut to MAXIMUM_TILE_COUNT, and the flag is true
   * only if neither step dropped a tile. Without one, every tile is kept and the flag is true
   * whenever the range is non-empty.
   */
  fun plan(
    zoom: Double, west: Double, south: Double, east: Double, north: Double,
    centerLon: Double, centerLat: Double, padding: Int = 1, pitch: Double = 0.0,
    viewportHeight: Double = 0.0
  ): HeatmapViewportPlan {
    val bounds = tileBounds(
      zoom, west, south, east, north, centerLon, centerLat, padding, pitch, viewportHeight
    ) ?: return HeatmapViewportPlan(emptyList(), false)
    val cx = bounds.cx; val cy = bounds.cy
    var left = bounds.left; var right = bounds.right; var top = bounds.top; var bottom = bounds.bottom
    var required = true
    if (viewportHeight > 0) {
      required = left >= cx - MAXIMUM_TILE_RADIUS && right <= cx + MAXIMUM_TILE_RADIUS &&
        top >= cy - MAXIMUM_TILE_RADIUS && bottom <= cy + MAXIMUM_TILE_RADIUS
      left = max(left, cx - MAXIMUM_TILE_RADIUS); right = min(right, cx + MAXIMUM_TILE_RADIUS)
      top = max(top, cy - MAXIMUM_TILE_RADIUS); bottom = min(bottom, cy + MAXIMUM_TILE_RADIUS)
    }
    if (left > right || top > bottom) return HeatmapViewportPlan(emptyList(), false)
    val totalWidth = 16384
    val cxNorm = cx.mod(totalWidth)
    val selected = ArrayList<Pair<HeatmapTile, Int>>(
      max(0, (right - left + 1) * (bottom - top + 1))
    )
    for (rawX in left..right) {
      val x = rawX.mod(totalWidth)
      // Column distance goes the short way round the world, so tiles on both sides of the
      // antimeridian rank by true adjacency.
      val dxRaw = abs(x - cxNorm); val dx = min(dxRaw, totalWidth - dxRaw)
      for (y in top..bottom) {
        val dy = y - cy; selected += HeatmapTile(x, y) to (dx * dx + dy * dy)
      }
    }
    selected.sortWith(compareBy<Pair<HeatmapTile, Int>> { it.second }.thenBy { it.first.key })
    val limit = if (viewportHeight > 0) MAXIMUM_TILE_COUNT else selected.size
    return HeatmapViewportPlan(selected.take(limit).map { it.first }, required && selected.size <= limit)
  }

  /**
   * True only when keys hold every tile in the padded range, and only if that range fits the
   * radius window with at most 64 tiles; otherwise keys are never read. A 9 by 8 range has 72
   * tiles and fails, while 8 by 8 passes the size test.
   */
  fun isCovered(input: HeatmapViewportInput, keys: Set<String>): Boolean {
    val bounds = tileBounds(
      input.zoom, input.west, input.south, input.east, input.north, input.centerLon,
      input.centerLat, 1, input.pitch, input.viewportHeight
    ) ?: return false
    val width = bounds.right.toLong() - bounds.left + 1
    val height = bounds.bottom.toLong() - bounds.top + 1
    if (width <= 0 || height <= 0 || width > MAXIMUM_TILE_COUNT || height > MAXIMUM_TILE_COUNT ||
      width * height > MAXIMUM_TILE_COUNT ||
      bounds.left < bounds.cx - MAXIMUM_TILE_RADIUS || bounds.right > bounds.cx + MAXIMUM_TILE_RADIUS ||
      bounds.top < bounds.cy - MAXIMUM_TILE_RADIUS || bounds.bottom > bounds.cy + MAXIMUM_TILE_RADIUS
    ) return false
    for (rawX in bounds.left..bounds.right) {
      val x = rawX.mod(16384)
      for (y in bounds.top..bounds.bottom) if (!keys.contains("14-$x-$y")) return false
    }
    return true
  }

  /**
   * True when keys hold a tile inside the unpadded range that plan would keep. The nearest such
   * key is found first, then the tiles plan would order before it are counted.
   */
  fun hasOverlap(input: HeatmapViewportInput, keys: Set<String>): Boolean {
    if (keys.isEmpty() || keys.size > MAXIMUM_TILE_COUNT) return false
    val fetch = tileBounds(
      input.zoom, input.west, input.south, input.east, input.north,
      input.centerLon, input.centerLat, 1, input.pitch, input.viewportHeight
    ) ?: return false
    val safe = tileBounds(
      input.zoom, input.west, input.south, input.east, input.north,
      input.centerLon, input.centerLat, 0, input.pitch, input.viewportHeight
    ) ?: return false
    val left = max(fetch.left, fetch.cx - MAXIMUM_TILE_RADIUS)
    val right = min(fetch.right, fetch.cx + MAXIMUM_TILE_RADIUS)
    val top = max(fetch.top, fetch.cy - MAXIMUM_TILE_RADIUS)
    val bottom = min(fetch.bottom, fetch.cy + MAXIMUM_TILE_RADIUS)
    if (left > right || top > bottom) return false
    val cx = fetch.cx.mod(16384)
    var closestDistance = Int.MAX_VALUE
    var closestKey: String? = null
    for (key in keys) {
      if (!key.startsWith("14-")) continue
      // Searching from index 3 finds the dash between x and y.
      val firstDash = key.indexOf('-', 3)
      if (firstDash < 0) continue
      val x = key.substring(3, firstDash).toIntOrNull() ?: continue
      val y = key.substring(firstDash + 1).toIntOrNull() ?: continue
      if (x !in 0..<16384 || y !in 0..<16384) continue
      var dx = x - cx
      // dx is wrapped into [−8192, 8192] and added to the unwrapped center column, so the key
      // lines up with the clipped fetch window.
      if (dx > 8192) dx -= 16384; if (dx < -8192) dx += 16384
      val tileX = fetch.cx + dx
      if (tileX !in left..right || y !in top..bottom) continue
      if (tileX !in safe.left..safe.right || y !in safe.top..safe.bottom) continue
      val distance = dx * dx + (y - fetch.cy) * (y - fetch.cy)
      // Ties keep the smaller key, matching plan's order; while closestKey is null the let yields
      // null and the test passes.
      if (distance < closestDistance || distance == closestDistance && closestKey?.let { key < it } != false) {
        closestDistance = distance; closestKey = key
      }
    }
    val nearestKey = closestKey ?: return false
    // Count the tiles that the plan would order before the nearest loaded key; once the
    // tile limit is used up, that key would not be among the planned tiles.
    var uncoveredBudget = MAXIMUM_TILE_COUNT
    for (tileX in left..right) {
      val dx = tileX - fetch.cx
      val rowDistance = closestDistance - dx * dx
      if (rowDistance < 0) continue
      if (rowDistance > 0) {
        // Tiles strictly closer in this column have dy² ≤ rowDistance − 1. With closestDistance 5,
        // column dx=0 counts rows cy−2..cy+2, dx=±1 counts 3 each and dx=±2 counts 1 each, 13 in
        // all.
        val verticalRadius = sqrt((rowDistance - 1).toDouble()).toInt()
        val rowTop = max(top, fetch.cy - verticalRadius)
        val rowBottom = min(bottom, fetch.cy + verticalRadius)
        uncoveredBudget -= max(0, rowBottom - rowTop + 1)
        if (uncoveredBudget <= 0) return false
      }
      val verticalRadius = sqrt(rowDistance.toDouble()).toInt()
      // A square rowDistance means tiles lie at exactly the same distance, and only those with a
      // smaller key come first. distinct stops row cy from being counted twice when the radius is
      // 0.
      if (verticalRadius * verticalRadius == rowDistance) {
        val x = tileX.mod(16384)
        for (y in intArrayOf(fetch.cy - verticalRadius, fetch.cy + verticalRadius).distinct()) {
          if (y !in top..bottom) continue
          if ("14-$x-$y" < nearestKey && --uncoveredBudget <= 0) return false
        }
      }
    }
    return true
  }

  /**
   * Tiles more than 8 columns or rows from the center tile are never planned, which bounds the
   * window at 17 by 17.
   */
  private const val MAXIMUM_TILE_RADIUS = 8
  private const val MAXIMUM_TILE_COUNT = 64
  private const val LOADING_DISTANCE_IN_VIEW_HEIGHTS = 2.0
  private const val MAX_TAN_MULTIPLE = 0.95
  private const val HALF_FOV_TANGENT = 1.5 / 4.5
  private const val TILE_SIZE = 512.0
}
