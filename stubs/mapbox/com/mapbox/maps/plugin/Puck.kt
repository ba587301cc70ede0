// Stand-in for the Mapbox Maps SDK's location puck description.
package com.mapbox.maps.plugin

import com.mapbox.maps.ImageHolder

enum class PuckBearing { HEADING }

class LocationPuck2D(val topImage: ImageHolder?, val bearingImage: ImageHolder?, val shadowImage: ImageHolder?)
