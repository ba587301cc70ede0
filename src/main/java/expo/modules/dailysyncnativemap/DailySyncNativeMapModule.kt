package expo.modules.dailysyncnativemap

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo Modules API definition for the native map view.
 */
class DailySyncNativeMapModule : Module() {
  override fun definition() = ModuleDefinition {
    // JavaScript looks up this module and its view by this exact name, so renaming it breaks the
    // lookup on the JS side.
    Name("DailySyncNativeMap")

    View(DailySyncNativeMapView::class) {
      // This is how the view learns it has been removed, so its handleDestroy teardown runs once
      // the view is no longer used.
      OnViewDestroys { view: DailySyncNativeMapView -> view.handleDestroy() }

      // A view can only send events that are declared here, and each name must match the callback
      // prop used in JavaScript. An undeclared name is never delivered.
      Events(
        "onRenderMetrics",
        "onTileLoadStatus",
        "onTerrainStatus",
        "onHeatmapViewportReady",
        "onActivityPick",
        "onPreviewTrackPick",
        "onCameraChanged",
        "onOrbitEnded",
        "onStyleStatus",
        "onUserLocationDismiss"
      )

      // Every prop takes a nullable type, so a null sent from JavaScript becomes null on the view
      // instead of failing conversion. Each setter must handle null.
      Prop("serverUrl") { view: DailySyncNativeMapView, value: String? ->
        view.serverUrl = value
      }
      Prop("authToken") { view: DailySyncNativeMapView, value: String? ->
        view.authToken = value
      }
      Prop("queryParams") { view: DailySyncNativeMapView, value: String? ->
        view.queryParams = value
      }
      Prop("tileSource") { view: DailySyncNativeMapView, value: String? ->
        view.tileSource = value
      }
      Prop("tilePath") { view: DailySyncNativeMapView, value: String? ->
        view.tilePath = value
      }
      Prop("reloadTrigger") { view: DailySyncNativeMapView, value: Int? ->
        view.reloadTrigger = value
      }
      Prop("pitch") { view: DailySyncNativeMapView, value: Double? ->
        view.pitch = value
      }
      Prop("bearing") { view: DailySyncNativeMapView, value: Double? ->
        view.bearing = value
      }
      Prop("zoom") { view: DailySyncNativeMapView, value: Double? ->
        view.zoom = value
      }
      Prop("centerCoordinate") { view: DailySyncNativeMapView, value: List<Double>? ->
        view.centerCoordinate = value
      }
      // Float props narrow the JS number to single precision before it reaches the view, while
      // Double props keep full precision.
      Prop("lineWidth") { view: DailySyncNativeMapView, value: Float? ->
        view.lineWidth = value
      }
      Prop("heatmap3DOpacity") { view: DailySyncNativeMapView, value: Float? ->
        view.heatmap3DOpacity = value
      }
      Prop("heatmap3DReadyOpacity") { view: DailySyncNativeMapView, value: Float? ->
        view.heatmap3DReadyOpacity = value
      }
      Prop("colorMode") { view: DailySyncNativeMapView, value: String? ->
        view.colorMode = value
      }
      Prop("stackFloor") { view: DailySyncNativeMapView, value: Float? ->
        view.stackFloor = value
      }
      Prop("heatmap3DVisible") { view: DailySyncNativeMapView, value: Boolean? ->
        view.heatmap3DVisible = value
      }
      Prop("heatmapReadinessScope") { view: DailySyncNativeMapView, value: String? ->
        view.heatmapReadinessScope = value
      }
      Prop("heatmap2DFallbackOpacity") { view: DailySyncNativeMapView, value: Double? ->
        view.heatmap2DFallbackOpacity = value
      }
      // Map values are passed as Any without type checks here. The view has to check each entry's
      // type itself.
      Prop("heatmapPalette") { view: DailySyncNativeMapView, value: Map<String, Any>? ->
        view.heatmapPalette = value
      }
      Prop("terrainEnabled") { view: DailySyncNativeMapView, value: Boolean? ->
        view.terrainEnabled = value
      }
      Prop("ornamentsHidden") { view: DailySyncNativeMapView, value: Boolean? ->
        view.ornamentsHidden = value
      }
      Prop("terrainUrlTemplate") { view: DailySyncNativeMapView, value: String? ->
        view.terrainUrlTemplate = value
      }
      Prop("selectionPointGeoJSON") { view: DailySyncNativeMapView, value: String? ->
        view.selectionPointGeoJSON = value
      }
      Prop("selectionPointOpacity") { view: DailySyncNativeMapView, value: Double? ->
        view.selectionPointOpacity = value
      }
      Prop("previewTrackGeoJSON") { view: DailySyncNativeMapView, value: String? ->
        view.previewTrackGeoJSON = value
      }
      Prop("previewTrackGradientJSON") { view: DailySyncNativeMapView, value: String? ->
        view.previewTrackGradientJSON = value
      }
      Prop("previewMarkersGeoJSON") { view: DailySyncNativeMapView, value: String? ->
        view.previewMarkersGeoJSON = value
      }
      Prop("previewPickCoordinates") { view: DailySyncNativeMapView, value: List<List<Double>>? ->
        view.previewPickCoordinates = value
      }
      Prop("highlightGeoJSON") { view: DailySyncNativeMapView, value: String? ->
        view.highlightGeoJSON = value
      }
      Prop("highlightOpacity") { view: DailySyncNativeMapView, value: Double? ->
        view.highlightOpacity = value
      }
      Prop("highlightedActivityId") { view: DailySyncNativeMapView, value: String? ->
        view.highlightedActivityId = value
      }
      Prop("mapStyleJSON") { view: DailySyncNativeMapView, value: String? ->
        view.mapStyleJSON = value
      }
      Prop("tiandituKeys") { view: DailySyncNativeMapView, value: List<String>? ->
        view.tiandituKeys = value
      }
      // Like heatmapPalette, this map is passed on untyped, so its keys and value types are
      // checked only by the view.
      Prop("cameraCommand") { view: DailySyncNativeMapView, value: Map<String, Any>? ->
        view.cameraCommand = value
      }
      Prop("heatmap2DTiles") { view: DailySyncNativeMapView, value: List<String>? ->
        view.heatmap2DTiles = value
      }
      Prop("heatmap2DOpacity") { view: DailySyncNativeMapView, value: Double? ->
        view.heatmap2DOpacity = value
      }
      Prop("heatmap2DBrightness") { view: DailySyncNativeMapView, value: Double? ->
        view.heatmap2DBrightness = value
      }
      Prop("heatmap2DContrast") { view: DailySyncNativeMapView, value: Double? ->
        view.heatmap2DContrast = value
      }
      Prop("heatmap2DSaturation") { view: DailySyncNativeMapView, value: Double? ->
        view.heatmap2DSaturation = value
      }
      Prop("heatmap2DVisible") { view: DailySyncNativeMapView, value: Boolean? ->
        view.heatmap2DVisible = value
      }
      Prop("showsUserLocation") { view: DailySyncNativeMapView, value: Boolean? ->
        view.showsUserLocation = value
      }
    }
  }
}
