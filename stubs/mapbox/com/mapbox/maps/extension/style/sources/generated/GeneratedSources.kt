// Stand-in for the Mapbox Maps SDK's generated source DSL.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.maps.extension.style.sources.Source

/**
 * Only TERRARIUM exists here, while Mapbox's Encoding also offers MAPBOX.
 */
enum class Encoding(val value: String) { TERRARIUM("terrarium") }

class GeoJsonSource(id: String) : Source(id, "geojson") {
  fun data(data: String) = apply { properties["data"] = data }
  fun lineMetrics(lineMetrics: Boolean) = apply { properties["lineMetrics"] = lineMetrics }
  fun tolerance(tolerance: Double) = apply { properties["tolerance"] = tolerance }
}

open class TiledSource(id: String, type: String) : Source(id, type) {
  fun tiles(tiles: List<String>) = apply { properties["tiles"] = tiles }
  fun tileSize(size: Long) = apply { properties["tileSize"] = size }
  fun attribution(attribution: String) = apply { properties["attribution"] = attribution }
}

class RasterSource(id: String) : TiledSource(id, "raster")

class RasterDemSource(id: String) : TiledSource(id, "raster-dem") {
  fun encoding(encoding: Encoding) = apply { properties["encoding"] = encoding.value }
  fun maxzoom(zoom: Long) = apply { properties["maxzoom"] = zoom }
}

fun geoJsonSource(id: String, block: GeoJsonSource.() -> Unit) = GeoJsonSource(id).apply(block)

fun rasterSource(id: String, block: RasterSource.() -> Unit) = RasterSource(id).apply(block)

fun rasterDemSource(id: String, block: RasterDemSource.() -> Unit) = RasterDemSource(id).apply(block)
