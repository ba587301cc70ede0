// Stand-in for the Mapbox Maps SDK's compass plugin: only shown or hidden here.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassPlugin {
  var enabled = true
}

val MapView.compass: CompassPlugin
  get() = plugins.getOrPut("compass") { CompassPlugin() } as CompassPlugin
