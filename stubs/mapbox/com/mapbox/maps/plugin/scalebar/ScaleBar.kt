// Stand-in for the Mapbox Maps SDK's scale bar plugin: only shown or hidden here.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView

class ScaleBarPlugin {
  var enabled = true
}

val MapView.scalebar: ScaleBarPlugin
  get() = plugins.getOrPut("scalebar") { ScaleBarPlugin() } as ScaleBarPlugin
