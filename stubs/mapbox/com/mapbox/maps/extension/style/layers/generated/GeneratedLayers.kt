// Stand-in for the Mapbox Maps SDK's generated layer DSL (a renderer's SDK): each setter stores
// its style property under the property's style name.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolPlacement
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolZOrder
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor

/**
 * Only a duration is kept here, whereas a Mapbox StyleTransition also carries a delay.
 */
class StyleTransition private constructor(val duration: Long) {
  class Builder {
    private var duration = 300L

    fun duration(duration: Long) = apply { this.duration = duration }

    fun build() = StyleTransition(duration)
  }
}

/**
 * Every setter below returns Unit in this stub, while the Mapbox DSL setters return the layer
 * itself, so calls cannot be chained here.
 */
abstract class GeneratedLayer(id: String, type: String, sourceId: String) : Layer(id, type, sourceId) {
  protected fun set(name: String, value: Any?) {
    properties[name] = (value as? Expression)?.contents ?: value
  }

  /**
   * The transition is stored as a bare duration number under the property name plus "-transition";
   * any delay the block might set in Mapbox has nowhere to go in this stub.
   */
  protected fun transition(name: String, block: StyleTransition.Builder.() -> Unit) =
    set("$name-transition", StyleTransition.Builder().apply(block).build().duration)

  fun filter(filter: Expression) = set("filter", filter)
}

/**
 * Mapbox also offers Expression overloads for most of these properties; in this stub only the few
 * overloads declared with an Expression parameter accept one.
 */
class LineLayer(id: String, sourceId: String) : GeneratedLayer(id, "line", sourceId) {
  fun lineColor(color: String) = set("line-color", color)
  fun lineWidth(width: Double) = set("line-width", width)
  fun lineOpacity(opacity: Double) = set("line-opacity", opacity)
  fun lineOpacityTransition(block: StyleTransition.Builder.() -> Unit) = transition("line-opacity", block)
  fun lineEmissiveStrength(strength: Double) = set("line-emissive-strength", strength)
  fun lineCap(cap: LineCap) = set("line-cap", cap.value)
  fun lineJoin(join: LineJoin) = set("line-join", join.value)
}

class CircleLayer(id: String, sourceId: String) : GeneratedLayer(id, "circle", sourceId) {
  fun circleColor(color: String) = set("circle-color", color)
  fun circleColor(color: Expression) = set("circle-color", color)
  fun circleRadius(radius: Double) = set("circle-radius", radius)
  fun circleRadius(radius: Expression) = set("circle-radius", radius)
  fun circleStrokeColor(color: String) = set("circle-stroke-color", color)
  fun circleStrokeWidth(width: Double) = set("circle-stroke-width", width)
  fun circleStrokeWidth(width: Expression) = set("circle-stroke-width", width)
  fun circleOpacity(opacity: Double) = set("circle-opacity", opacity)
  fun circleStrokeOpacity(opacity: Double) = set("circle-stroke-opacity", opacity)
}

class RasterLayer(id: String, sourceId: String) : GeneratedLayer(id, "raster", sourceId) {
  fun rasterOpacity(opacity: Double) = set("raster-opacity", opacity)
  fun rasterOpacityTransition(block: StyleTransition.Builder.() -> Unit) = transition("raster-opacity", block)
  fun rasterBrightnessMin(value: Double) = set("raster-brightness-min", value)
  fun rasterBrightnessMax(value: Double) = set("raster-brightness-max", value)
  fun rasterContrast(value: Double) = set("raster-contrast", value)
  fun rasterSaturation(value: Double) = set("raster-saturation", value)
}

class SymbolLayer(id: String, sourceId: String) : GeneratedLayer(id, "symbol", sourceId) {
  fun symbolPlacement(placement: SymbolPlacement) = set("symbol-placement", placement.value)
  fun symbolSpacing(spacing: Double) = set("symbol-spacing", spacing)
  fun symbolZOrder(order: SymbolZOrder) = set("symbol-z-order", order.value)
  fun iconImage(image: String) = set("icon-image", image)
  fun iconImage(image: Expression) = set("icon-image", image)
  fun iconSize(size: Double) = set("icon-size", size)
  fun iconAnchor(anchor: IconAnchor) = set("icon-anchor", anchor.value)
  fun iconAllowOverlap(allow: Boolean) = set("icon-allow-overlap", allow)
  fun iconIgnorePlacement(ignore: Boolean) = set("icon-ignore-placement", ignore)
  fun iconKeepUpright(keep: Boolean) = set("icon-keep-upright", keep)
  fun textField(field: Expression) = set("text-field", field)
  fun textSize(size: Double) = set("text-size", size)
  fun textAnchor(anchor: TextAnchor) = set("text-anchor", anchor.value)
  fun textOffset(offset: List<Double>) = set("text-offset", offset)
  fun textAllowOverlap(allow: Boolean) = set("text-allow-overlap", allow)
  fun textIgnorePlacement(ignore: Boolean) = set("text-ignore-placement", ignore)
  fun textColor(color: String) = set("text-color", color)
  fun textHaloColor(color: String) = set("text-halo-color", color)
  fun textHaloWidth(width: Double) = set("text-halo-width", width)
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit) = LineLayer(layerId, sourceId).apply(block)

fun circleLayer(layerId: String, sourceId: String, block: CircleLayer.() -> Unit) = CircleLayer(layerId, sourceId).apply(block)

fun rasterLayer(layerId: String, sourceId: String, block: RasterLayer.() -> Unit) = RasterLayer(layerId, sourceId).apply(block)

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayer.() -> Unit) = SymbolLayer(layerId, sourceId).apply(block)
