// Stand-in for the Mapbox Maps SDK's map options (a renderer's SDK): kept as given; the stand-in
// renderer draws no glyphs.
package com.mapbox.maps

import android.content.Context
import android.graphics.Bitmap

/**
 * This stub has only this mode; the SDK's enum also has modes that rasterize no glyphs or only
 * ideographs locally.
 */
enum class GlyphsRasterizationMode { ALL_GLYPHS_RASTERIZED_LOCALLY }

class GlyphsRasterizationOptions private constructor(val mode: GlyphsRasterizationMode?, val fontFamily: String?) {
  class Builder {
    private var mode: GlyphsRasterizationMode? = null
    private var fontFamily: String? = null

    fun rasterizationMode(mode: GlyphsRasterizationMode) = apply { this.mode = mode }

    fun fontFamily(fontFamily: String) = apply { this.fontFamily = fontFamily }

    fun build() = GlyphsRasterizationOptions(mode, fontFamily)
  }
}

class MapOptions(val pixelRatio: Float, val glyphsRasterizationOptions: GlyphsRasterizationOptions?) {
  fun toBuilder() = Builder(this)

  class Builder(private var options: MapOptions) {
    fun glyphsRasterizationOptions(glyphs: GlyphsRasterizationOptions) =
      apply { options = MapOptions(options.pixelRatio, glyphs) }

    fun build() = options
  }
}

class Plugin(val id: String)

class MapInitOptions(
  val context: Context,
  val mapOptions: MapOptions = getDefaultMapOptions(context),
  val plugins: List<Plugin> = defaultPluginList,
  val cameraOptions: CameraOptions? = null,
  val textureView: Boolean = false,
) {
  companion object {
    /**
     * This stub lists only these four plugins; the SDK's default list also has compass, logo,
     * attribution, scale bar, annotation and others.
     */
    val defaultPluginList = listOf(
      "MAPBOX_CAMERA_PLUGIN_ID",
      "MAPBOX_GESTURES_PLUGIN_ID",
      "MAPBOX_LOCATION_COMPONENT_PLUGIN_ID",
      "MAPBOX_LIFECYCLE_PLUGIN_ID",
    ).map(::Plugin)

    fun getDefaultMapOptions(context: Context) = MapOptions(context.resources.displayMetrics.density, null)
  }
}

class ImageHolder private constructor(val bitmap: Bitmap) {
  companion object {
    fun from(bitmap: Bitmap) = ImageHolder(bitmap)
  }
}
