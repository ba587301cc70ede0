// Stand-in for the Mapbox Maps SDK's attribution plugin: only shown, hidden and tinted here.
package com.mapbox.maps.plugin.attribution

import android.graphics.Color
import com.mapbox.maps.MapView

class AttributionPlugin {
  var enabled = true
  var iconColor = Color.BLACK
}

val MapView.attribution: AttributionPlugin
  get() = plugins.getOrPut("attribution") { AttributionPlugin() } as AttributionPlugin
