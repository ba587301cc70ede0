// Stand-in for the Mapbox Maps SDK's layer property values.
package com.mapbox.maps.extension.style.layers.properties.generated

enum class IconAnchor(val value: String) { BOTTOM("bottom") }

/**
 * Only ROUND exists here, while Mapbox's LineCap also offers BUTT and SQUARE.
 */
enum class LineCap(val value: String) { ROUND("round") }

enum class LineJoin(val value: String) { ROUND("round") }

enum class SymbolPlacement(val value: String) { LINE("line") }

enum class SymbolZOrder(val value: String) { SOURCE("source") }

enum class TextAnchor(val value: String) { TOP("top"), CENTER("center") }
