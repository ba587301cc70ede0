// Stand-in for the Mapbox Maps SDK's logo plugin: only shown or hidden here.
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView

class LogoPlugin {
  var enabled = true
}

val MapView.logo: LogoPlugin
  get() = plugins.getOrPut("logo") { LogoPlugin() } as LogoPlugin
