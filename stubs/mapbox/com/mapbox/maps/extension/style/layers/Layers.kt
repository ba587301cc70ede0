// Stand-in for the Mapbox Maps SDK's style layers (a renderer's SDK): a layer is its id, type,
// source and the properties it was given, placed in the style by id.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.Style

abstract class Layer(val layerId: String, val type: String, val sourceId: String?) {
  val properties = LinkedHashMap<String, Any?>()
}

internal class StyleLayer(id: String, type: String) : Layer(id, type, null)

class CustomLayer(id: String, val host: CustomLayerHost) : Layer(id, "custom", null)

fun Style.addLayer(layer: Layer) = insertLayer(layer, layers.size)

fun Style.addLayerBelow(layer: Layer, below: String?) =
  insertLayer(layer, layers.indexOfFirst { it.layerId == below }.takeIf { it >= 0 } ?: layers.size)

fun Style.addLayerAbove(layer: Layer, above: String?) =
  insertLayer(layer, layers.indexOfFirst { it.layerId == above }.takeIf { it >= 0 }?.plus(1) ?: layers.size)
