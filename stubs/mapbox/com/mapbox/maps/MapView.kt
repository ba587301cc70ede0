// Stand-in for the Mapbox Maps SDK's MapView (a renderer's SDK): a FrameLayout holding the
// MapboxMap. While started, a requested frame runs on the main looper: each CustomLayer's host is
// initialized once and rendered with the camera's projection, the location component reads the
// device's newest fix, and the map goes idle. It paints a plain background, no map imagery.
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.maps.extension.style.layers.CustomLayer

class MapView(context: Context, initOptions: MapInitOptions) : FrameLayout(context) {
  val mapboxMap = MapboxMap(this)
  internal val density = initOptions.mapOptions.pixelRatio
  internal val plugins = HashMap<String, Any>()
  private val handler = Handler(Looper.getMainLooper())
  private val initializedHosts = mutableSetOf<CustomLayerHost>()
  private var started = false
  private var framePending = false
  internal val frameListeners = mutableListOf<() -> Unit>()

  init {
    setWillNotDraw(false)
    initOptions.cameraOptions?.let(mapboxMap::setCamera)
  }

  fun onStart() {
    started = true
    requestFrame()
  }

  fun onStop() {
    started = false
  }

  fun onDestroy() {
    started = false
    mapboxMap.destroyed = true
    initializedHosts.forEach { it.deinitialize() }
    initializedHosts.clear()
  }

  fun queueEvent(event: Runnable, needRender: Boolean) {
    handler.post {
      event.run()
      if (needRender) requestFrame()
    }
  }

  internal fun requestFrame() {
    if (!started || framePending) return
    framePending = true
    handler.post {
      framePending = false
      if (started) renderFrame()
    }
  }

  private fun renderFrame() {
    val style = mapboxMap.style ?: return
    frameListeners.toList().forEach { it() }
    val width = this.width / density.toDouble()
    val height = this.height / density.toDouble()
    style.layers.filterIsInstance<CustomLayer>().forEach { layer ->
      if (initializedHosts.add(layer.host)) layer.host.initialize()
      layer.host.render(
        CustomLayerRenderParameters(width, height, mapboxMap.cameraState.zoom, mapboxMap.projectionMatrix(width, height))
      )
    }
    mapboxMap.notifyIdle()
  }

  /** The custom layers of a style that is being replaced lose their resources. */
  internal fun releaseCustomLayers(old: Style?) {
    old?.layers?.filterIsInstance<CustomLayer>()?.forEach { layer ->
      if (initializedHosts.remove(layer.host)) layer.host.deinitialize()
    }
  }

  /** The map's own gestures take every touch that reaches it. */
  override fun onTouchEvent(event: MotionEvent) = true

  override fun onDraw(canvas: Canvas) {
    canvas.drawColor(Color.rgb(24, 26, 32))
  }
}
