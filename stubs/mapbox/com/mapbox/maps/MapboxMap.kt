// Stand-in for the Mapbox Maps SDK's MapboxMap (a renderer's SDK). Plain: it keeps the camera,
// answers pixel and coordinate questions with Web Mercator at the camera zoom (512 logical pixels
// a tile, bearing and pitch left out), loads styles on the main looper and fires style-loaded,
// loading-error, camera-changed and idle callbacks.
package com.mapbox.maps

import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.Value
import com.mapbox.geojson.Point
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

class MapboxMap internal constructor(private val mapView: MapView) {
  private val handler = Handler(Looper.getMainLooper())
  private val styleLoaded = mutableListOf<() -> Unit>()
  private val loadingErrors = mutableListOf<(String) -> Unit>()
  private val cameraChanged = mutableListOf<CameraChangedCallback>()
  private val idle = mutableListOf<() -> Unit>()
  internal var destroyed = false

  var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
    private set

  var style: Style? = null
    private set

  val styleDeprecated: Style?
    get() = style

  fun setCamera(options: CameraOptions) {
    val current = cameraState
    cameraState = CameraState(
      options.center ?: current.center,
      (options.zoom ?: current.zoom).coerceIn(0.0, 22.0),
      options.bearing ?: current.bearing,
      (options.pitch ?: current.pitch).coerceIn(0.0, 85.0),
    )
    if (cameraState == current) return
    cameraChanged.toList().forEach { it.run(cameraState) }
    mapView.requestFrame()
  }

  /**
   * These subscribe methods return nothing in this stub, where the SDK's return a Cancelable, so a
   * callback stays for the map's life. Style-loaded and idle callbacks get Unit instead of an
   * event object, and loading errors get a string.
   */
  fun subscribeStyleLoaded(callback: (Any) -> Unit) {
    styleLoaded += { callback(Unit) }
  }

  fun subscribeMapLoadingError(callback: (String) -> Unit) {
    loadingErrors += callback
  }

  fun subscribeCameraChanged(callback: CameraChangedCallback) {
    cameraChanged += callback
  }

  fun subscribeMapIdle(callback: (Any) -> Unit) {
    idle += { callback(Unit) }
  }

  internal fun notifyIdle() = idle.toList().forEach { it() }

  /**
   * This stub ignores the uri and takes no callback; the style that loads has no sources or
   * layers.
   */
  fun loadStyle(uri: String) = load(null, null)

  fun loadStyleJson(json: String, onStyleLoaded: Style.OnStyleLoaded?) = load(json, onStyleLoaded)

  private fun load(json: String?, onStyleLoaded: Style.OnStyleLoaded?) {
    handler.post {
      if (destroyed) return@post
      val next = try {
        Style(json)
      } catch (error: Exception) {
        loadingErrors.toList().forEach { it("style: ${error.message}") }
        return@post
      }
      mapView.releaseCustomLayers(style)
      style = next
      onStyleLoaded?.onStyleLoaded(next)
      styleLoaded.toList().forEach { it() }
      mapView.requestFrame()
    }
  }

  /** The stand-in draws no terrain, so the style's terrain is not kept. */
  fun setStyleTerrain(terrain: Value) = Unit

  /** The renderer keeps no caches here, so there is nothing to drop. */
  fun reduceMemoryUse() = Unit

  private fun worldSize(zoom: Double = cameraState.zoom) = 512.0 * 2.0.pow(zoom)

  private fun mercator(point: Point): Pair<Double, Double> {
    val latitude = point.latitude().coerceIn(-85.05112878, 85.05112878)
    val y = (1.0 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / PI) / 2.0
    return (point.longitude() + 180.0) / 360.0 to y
  }

  private fun point(x: Double, y: Double) = Point.fromLngLat(
    x * 360.0 - 180.0,
    Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y))) - PI / 2),
  )

  fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
    val (x, y) = mercator(coordinate)
    val (cx, cy) = mercator(cameraState.center)
    val scale = worldSize() * mapView.density
    return ScreenCoordinate(mapView.width / 2.0 + (x - cx) * scale, mapView.height / 2.0 + (y - cy) * scale)
  }

  fun coordinateForPixel(pixel: ScreenCoordinate): Point {
    val (cx, cy) = mercator(cameraState.center)
    val scale = worldSize() * mapView.density
    return point(cx + (pixel.x - mapView.width / 2.0) / scale, cy + (pixel.y - mapView.height / 2.0) / scale)
  }

  /** The camera that shows every coordinate inside the padding, at [maxZoom] at most. */
  fun cameraForCoordinates(
    coordinates: List<Point>,
    camera: CameraOptions,
    coordinatesPadding: EdgeInsets?,
    maxZoom: Double?,
    offset: ScreenCoordinate?,
  ): CameraOptions {
    val projected = coordinates.map(::mercator)
    val minX = projected.minOf { it.first }
    val maxX = projected.maxOf { it.first }
    val minY = projected.minOf { it.second }
    val maxY = projected.maxOf { it.second }
    val padding = coordinatesPadding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
    val width = (mapView.width - padding.left - padding.right) / mapView.density
    val height = (mapView.height - padding.top - padding.bottom) / mapView.density
    val zoomX = if (maxX > minX) log2(width / (512.0 * (maxX - minX))) else Double.MAX_VALUE
    val zoomY = if (maxY > minY) log2(height / (512.0 * (maxY - minY))) else Double.MAX_VALUE
    val zoom = min(min(zoomX, zoomY), maxZoom ?: 22.0).coerceIn(0.0, 22.0)
    return camera.toBuilder().center(point((minX + maxX) / 2, (minY + maxY) / 2)).zoom(zoom).build()
  }

  /** Column-major projection from world pixels at the camera zoom to clip space. */
  internal fun projectionMatrix(width: Double, height: Double): List<Double> {
    val (cx, cy) = mercator(cameraState.center)
    val size = worldSize()
    return List(16) { 0.0 }.toMutableList().apply {
      this[0] = 2.0 / width
      this[5] = -2.0 / height
      this[10] = 1.0
      this[12] = -cx * size * 2.0 / width
      this[13] = cy * size * 2.0 / height
      this[15] = 1.0
    }
  }
}
