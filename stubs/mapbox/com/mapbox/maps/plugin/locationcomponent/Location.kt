// Stand-in for the Mapbox Maps SDK's location component (a renderer's SDK): while enabled it adds
// a location-indicator layer to the style and, on each frame, reads the device's newest last known
// fix and tells the indicator listeners where the puck is.
package com.mapbox.maps.plugin.locationcomponent

import android.content.Context
import android.location.LocationManager
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.extension.style.layers.addLayer

fun interface OnIndicatorPositionChangedListener {
  fun onIndicatorPositionChanged(point: Point)
}

/**
 * Only enabled changes behaviour in this stub; the puck images, bearing and pulsing settings are
 * stored but never drawn, unlike Mapbox, which renders them.
 */
class LocationComponentSettings {
  var enabled = false
  var locationPuck: LocationPuck2D? = null
  var puckBearing = PuckBearing.HEADING
  var puckBearingEnabled = false
  var pulsingEnabled = false
}

class LocationComponentPlugin internal constructor(private val mapView: MapView) {
  val settings = LocationComponentSettings()
  private val listeners = mutableListOf<OnIndicatorPositionChangedListener>()
  private var position: Point? = null

  init {
    mapView.frameListeners += { if (settings.enabled) update() }
  }

  var enabled: Boolean
    get() = settings.enabled
    set(value) = updateSettings { enabled = value }

  fun updateSettings(block: LocationComponentSettings.() -> Unit) {
    settings.block()
    mapView.requestFrame()
    val style = mapView.mapboxMap.style ?: return
    val exists = style.styleLayerExists(INDICATOR_LAYER)
    if (settings.enabled && !exists) {
      style.addLayer(IndicatorLayer())
    } else if (!settings.enabled && exists) {
      style.removeStyleLayer(INDICATOR_LAYER)
    }
  }

  fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
    listeners += listener
  }

  fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
    listeners -= listener
  }

  /**
   * Mapbox's component takes live updates from its location provider; this stub instead polls
   * every provider's last known fix on each frame, keeps the newest by time, and skips providers
   * that throw.
   */
  private fun update() {
    val manager = mapView.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val newest = manager.allProviders
      .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
      .maxByOrNull { it.time } ?: return
    val point = Point.fromLngLat(newest.longitude, newest.latitude)
    if (point == position) return
    position = point
    listeners.toList().forEach { it.onIndicatorPositionChanged(point) }
  }

  private class IndicatorLayer : com.mapbox.maps.extension.style.layers.Layer(INDICATOR_LAYER, "location-indicator", null)

  private companion object {
    const val INDICATOR_LAYER = "mapbox-location-indicator-layer"
  }
}

val MapView.location: LocationComponentPlugin
  get() = plugins.getOrPut("location") { LocationComponentPlugin(this) } as LocationComponentPlugin
