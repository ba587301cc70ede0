// Stand-in for the Mapbox Maps SDK's terrain DSL: binding checks the DEM source and hands the terrain to the map.
package com.mapbox.maps.extension.style.terrain.generated

import com.mapbox.bindgen.Value
import com.mapbox.maps.MapboxMap

class Terrain(val sourceId: String) {
  private var exaggeration = 1.0

  fun exaggeration(exaggeration: Double) = apply { this.exaggeration = exaggeration }

  fun bindTo(map: MapboxMap) {
    require(map.style?.styleSourceExists(sourceId) == true) { "Source $sourceId is not in the style" }
    map.setStyleTerrain(Value(mapOf("source" to sourceId, "exaggeration" to exaggeration)))
  }
}

fun terrain(sourceId: String, block: Terrain.() -> Unit) = Terrain(sourceId).apply(block)
