// Stand-in for the Mapbox Maps SDK's camera types (a renderer's SDK, not served by the registries
// here).
package com.mapbox.maps

import com.mapbox.geojson.Point

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

data class ScreenCoordinate(val x: Double, val y: Double)

data class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

class CameraOptions private constructor(
  val center: Point?,
  val zoom: Double?,
  val bearing: Double?,
  val pitch: Double?,
  val padding: EdgeInsets?,
) {
  fun toBuilder() = Builder().center(center).zoom(zoom).bearing(bearing).pitch(pitch).padding(padding)

  class Builder {
    private var center: Point? = null
    private var zoom: Double? = null
    private var bearing: Double? = null
    private var pitch: Double? = null
    private var padding: EdgeInsets? = null

    fun center(center: Point?) = apply { this.center = center }

    fun zoom(zoom: Double?) = apply { this.zoom = zoom }

    fun bearing(bearing: Double?) = apply { this.bearing = bearing }

    fun pitch(pitch: Double?) = apply { this.pitch = pitch }

    fun padding(padding: EdgeInsets?) = apply { this.padding = padding }

    fun build() = CameraOptions(center, zoom, bearing, pitch, padding)
  }
}

fun interface CameraChangedCallback {
  fun run(camera: CameraState)
}

/** What a custom layer's host is given for a frame: size in logical pixels, zoom and a column-major projection. */
class CustomLayerRenderParameters(
  val width: Double,
  val height: Double,
  val zoom: Double,
  val projectionMatrix: List<Double>,
)

interface CustomLayerHost {
  fun initialize()

  fun render(parameters: CustomLayerRenderParameters)

  fun contextLost()

  fun deinitialize()
}
