// Stand-in for the Mapbox Maps SDK's Style (a renderer's SDK): the loaded style's sources, layers
// (bottom to top) and images, kept by id. A style JSON's own sources and layers are read
// from it; a style URI has none here (nothing is fetched).
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.StyleLayer
import org.json.JSONObject

class StyleObjectInfo(val id: String, val type: String)

class Style internal constructor(json: String?) {
  internal val sources = LinkedHashMap<String, MutableMap<String, Any?>>()
  internal val layers = mutableListOf<Layer>()
  private val images = HashMap<String, Bitmap>()

  init {
    if (json != null) {
      val root = JSONObject(json)
      root.optJSONObject("sources")?.let { sources ->
        sources.keys().forEach { id -> this.sources[id] = mutableMapOf("type" to sources.getJSONObject(id).optString("type")) }
      }
      root.optJSONArray("layers")?.let { list ->
        for (index in 0 until list.length()) {
          val layer = list.getJSONObject(index)
          layers += StyleLayer(layer.getString("id"), layer.optString("type", "background"))
        }
      }
    }
  }

  val styleLayers: List<StyleObjectInfo>
    get() = layers.map { StyleObjectInfo(it.layerId, it.type) }

  fun styleLayerExists(layerId: String) = layers.any { it.layerId == layerId }

  fun styleSourceExists(sourceId: String) = sourceId in sources

  fun removeStyleLayer(layerId: String): Expected<String, Unit> {
    val layer = layers.firstOrNull { it.layerId == layerId } ?: return Expected("Layer $layerId is not in the style", null)
    layers.remove(layer)
    return Expected(null, Unit)
  }

  fun removeStyleSource(sourceId: String): Expected<String, Unit> {
    if (layers.any { it.sourceId == sourceId }) return Expected("Source $sourceId is in use", null)
    return if (sources.remove(sourceId) != null) Expected(null, Unit) else Expected("Source $sourceId is not in the style", null)
  }

  fun setStyleLayerProperty(layerId: String, property: String, value: Value): Expected<String, Unit> {
    val layer = layers.firstOrNull { it.layerId == layerId } ?: return Expected("Layer $layerId is not in the style", null)
    // This stub stores any property name and value without checks; the SDK answers an unknown
    // property or a value of the wrong kind with an error.
    layer.properties[property] = value.contents
    return Expected(null, Unit)
  }

  /**
   * This stub gives a bare Value, null when the layer or property is not set, rather than the
   * SDK's StylePropertyValue with its kind.
   */
  fun getStyleLayerProperty(layerId: String, property: String): Value =
    Value(layers.firstOrNull { it.layerId == layerId }?.properties?.get(property))

  fun setStyleSourceProperty(sourceId: String, property: String, value: Value): Expected<String, Unit> {
    val source = sources[sourceId] ?: return Expected("Source $sourceId is not in the style", null)
    source[property] = value.contents
    return Expected(null, Unit)
  }

  fun getStyleImage(imageId: String): Bitmap? = images[imageId]

  fun addImage(imageId: String, bitmap: Bitmap): Expected<String, Unit> {
    images[imageId] = bitmap
    return Expected(null, Unit)
  }

  internal fun insertLayer(layer: Layer, index: Int) {
    require(!styleLayerExists(layer.layerId)) { "Layer ${layer.layerId} already exists" }
    require(layer.sourceId == null || layer.sourceId in sources) { "Source ${layer.sourceId} is not in the style" }
    layers.add(index.coerceIn(0, layers.size), layer)
  }

  fun interface OnStyleLoaded {
    fun onStyleLoaded(style: Style)
  }
}
