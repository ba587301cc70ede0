// Stand-in for the Mapbox Maps SDK's camera animations plugin (a renderer's SDK): easeTo and
// flyTo move the camera from where it is to the target over the duration, on the main looper,
// and cancelAllAnimators stops them where they are.
package com.mapbox.maps.plugin.animation

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

class MapAnimationOptions private constructor(val duration: Long) {
  class Builder {
    private var duration = 300L

    fun duration(duration: Long) = apply { this.duration = duration }

    fun build() = MapAnimationOptions(duration)
  }
}

class CameraAnimationsPlugin internal constructor(private val map: MapboxMap) {
  private val running = mutableListOf<ValueAnimator>()

  internal fun animate(target: CameraOptions, options: MapAnimationOptions?) {
    cancelAllAnimators()
    val start = map.cameraState
    val animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = options?.duration ?: 300L
      interpolator = LinearInterpolator()
      addUpdateListener {
        val t = (it.animatedValue as Float).toDouble()
        fun mix(from: Double, to: Double?) = if (to == null) null else from + (to - from) * t
        map.setCamera(
          CameraOptions.Builder()
            .center(
              target.center?.let { center ->
                Point.fromLngLat(mix(start.center.longitude(), center.longitude())!!, mix(start.center.latitude(), center.latitude())!!)
              }
            )
            .zoom(mix(start.zoom, target.zoom))
            .bearing(mix(start.bearing, target.bearing))
            .pitch(mix(start.pitch, target.pitch))
            .build()
        )
      }
    }
    running += animator
    animator.start()
  }

  fun cancelAllAnimators() {
    running.toList().forEach { it.cancel() }
    running.clear()
  }
}

private val animations = java.util.WeakHashMap<MapboxMap, CameraAnimationsPlugin>()

private fun MapboxMap.animations() = synchronized(animations) { animations.getOrPut(this) { CameraAnimationsPlugin(this) } }

val MapView.camera: CameraAnimationsPlugin
  get() = mapboxMap.animations()

fun MapboxMap.easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) =
  animations().animate(cameraOptions, animationOptions)

/**
 * Unlike Mapbox's flyTo, which zooms out and back in along a curved path, this stub moves the
 * camera exactly as easeTo does, interpolating each value linearly.
 */
fun MapboxMap.flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) =
  animations().animate(cameraOptions, animationOptions)
