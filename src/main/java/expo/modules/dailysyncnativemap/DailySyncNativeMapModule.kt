/*
 * Registers the native map with Expo as a view named DailySyncNativeMap and connects each
 * JavaScript prop to a top-level handler that receives the view instance and the converted value.
 * Expo creates one DailySyncNativeMapView per mounted component. It runs the matching Prop block
 * when React sends that prop, and runs the OnViewDestroys block when the view is dropped. Every
 * prop type is declared nullable, so each handler must cope with a null value. The Events list
 * names the callbacks the view can send back to JavaScript.
 */
package expo.modules.dailysyncnativemap

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo Modules API definition for the native map view.
 */
class DailySyncNativeMapModule : Module() {
  /**
   * The definition is built lazily by Expo. Nothing in this block runs until the module is loaded,
   * and no view state is held here.
   */
  override fun definition() = ModuleDefinition {
    // JavaScript looks this view up under this exact string, so renaming it breaks every JS import
    // of the native view.
    Name("DailySyncNativeMap")

    // Each block inside applies per view instance, and every handler below gets the specific
    // instance it targets.
    View(DailySyncNativeMapView::class) {
      // This is how the view learns it has been removed, so its onDestroy teardown runs once
      // the view is no longer used.
      OnViewDestroys { view: DailySyncNativeMapView -> OnDestroyViewAction(view) }

      // Expo forwards only the event names declared here. A name the view dispatches must match
      // one of these strings exactly, or JavaScript never receives it.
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

      // Every handler simply forwards (view, value) to a helper. Any validation, parsing or side
      // effects happen in the helper, not in this module.
      Prop("serverUrl") { view: DailySyncNativeMapView, value: String? ->
        ServerUrlSetter(view, value)
      }
      Prop("authToken") { view: DailySyncNativeMapView, value: String? ->
        AuthTokenSetter(view, value)
      }
      Prop("queryParams") { view: DailySyncNativeMapView, value: String? ->
        SetQueryParams(view, value)
      }
      Prop("tileSource") { view: DailySyncNativeMapView, value: String? ->
        SetTileSource(view, value)
      }
      Prop("tilePath") { view: DailySyncNativeMapView, value: String? ->
        SetTilePath(view, value)
      }
      // Handlers run when the prop value changes. Bumping this integer from 1 to 2 therefore calls
      // TriggerReload again, even though the number itself carries no other meaning here.
      Prop("reloadTrigger") { view: DailySyncNativeMapView, value: Int? ->
        TriggerReload(view, value)
      }
      Prop("pitch") { view: DailySyncNativeMapView, value: Double? ->
        SetPitch(view, value)
      }
      Prop("bearing") { view: DailySyncNativeMapView, value: Double? ->
        SetBearing(view, value)
      }
      Prop("zoom") { view: DailySyncNativeMapView, value: Double? ->
        ZoomSetter(view, value)
      }
      // Expo converts the JS array element by element into doubles. A JS array of two numbers
      // arrives as a two-element List<Double>.
      Prop("centerCoordinate") { view: DailySyncNativeMapView, value: List<Double>? ->
        CenterCoordinateSetter(view, value)
      }
      Prop("lineWidth") { view: DailySyncNativeMapView, value: Float? ->
        LineWidthSetter(view, value)
      }
      Prop("heatmap3DOpacity") { view: DailySyncNativeMapView, value: Float? ->
        Heatmap3DOpacitySetter(view, value)
      }
      Prop("heatmap3DReadyOpacity") { view: DailySyncNativeMapView, value: Float? ->
        Heatmap3DReadyOpacitySetter(view, value)
      }
      Prop("colorMode") { view: DailySyncNativeMapView, value: String? ->
        ColorModeSetter(view, value)
      }
      Prop("stackFloor") { view: DailySyncNativeMapView, value: Float? ->
        StackFloorSetter(view, value)
      }
      Prop("heatmap3DVisible") { view: DailySyncNativeMapView, value: Boolean? ->
        Heatmap3DVisibleSetter(view, value)
      }
      Prop("heatmapReadinessScope") { view: DailySyncNativeMapView, value: String? ->
        HeatmapReadinessScopeSetter(view, value)
      }
      Prop("heatmap2DFallbackOpacity") { view: DailySyncNativeMapView, value: Double? ->
        Heatmap2DFallbackOpacitySetter(view, value)
      }
      // JS objects arrive as a string-keyed map with untyped values, so the helper has to check
      // key presence and value types itself.
      Prop("heatmapPalette") { view: DailySyncNativeMapView, value: Map<String, Any>? ->
        HeatmapPaletteSetter(view, value)
      }
      Prop("terrainEnabled") { view: DailySyncNativeMapView, value: Boolean? ->
        TerrainEnabledSetter(view, value)
      }
      Prop("ornamentsHidden") { view: DailySyncNativeMapView, value: Boolean? ->
        OrnamentsHiddenSetter(view, value)
      }
      Prop("terrainUrlTemplate") { view: DailySyncNativeMapView, value: String? ->
        TerrainUrlTemplateSetter(view, value)
      }
      Prop("selectionPointGeoJSON") { view: DailySyncNativeMapView, value: String? ->
        SelectionPointGeoJSONSetter(view, value)
      }
      Prop("selectionPointOpacity") { view: DailySyncNativeMapView, value: Double? ->
        SelectionPointOpacitySetter(view, value)
      }
      Prop("previewTrackGeoJSON") { view: DailySyncNativeMapView, value: String? ->
        PreviewTrackGeoJSONSetter(view, value)
      }
      Prop("previewTrackGradientJSON") { view: DailySyncNativeMapView, value: String? ->
        PreviewTrackGradientJSONSetter(view, value)
      }
      Prop("previewMarkersGeoJSON") { view: DailySyncNativeMapView, value: String? ->
        PreviewMarkersGeoJSONSetter(view, value)
      }
      // Each inner list is one converted JS array of numbers, so a JS value of two two-number
      // arrays arrives as two lists of two doubles.
      Prop("previewPickCoordinates") { view: DailySyncNativeMapView, value: List<List<Double>>? ->
        PreviewPickCoordinatesSetter(view, value)
      }
      Prop("highlightGeoJSON") { view: DailySyncNativeMapView, value: String? ->
        HighlightGeoJSONSetter(view, value)
      }
      Prop("highlightOpacity") { view: DailySyncNativeMapView, value: Double? ->
        HighlightOpacitySetter(view, value)
      }
      Prop("highlightedActivityId") { view: DailySyncNativeMapView, value: String? ->
        HighlightedActivityIdSetter(view, value)
      }
      Prop("mapStyleJSON") { view: DailySyncNativeMapView, value: String? ->
        MapStyleJSONSetter(view, value)
      }
      // A JS array of strings arrives as List<String>, and the list may be empty.
      Prop("tiandituKeys") { view: DailySyncNativeMapView, value: List<String>? ->
        TianDiTuKeysSetter(view, value)
      }
      // The camera command arrives as an untyped map. Reading its keys is left to
      // CameraCommandSetter.
      Prop("cameraCommand") { view: DailySyncNativeMapView, value: Map<String, Any>? ->
        CameraCommandSetter(view, value)
      }
      // The 2D heatmap props below are separate from the 3D heatmap props above. Each one goes to
      // its own helper.
      Prop("heatmap2DTiles") { view: DailySyncNativeMapView, value: List<String>? ->
        SetHeatmap2DTiles(view, value)
      }
      Prop("heatmap2DOpacity") { view: DailySyncNativeMapView, value: Double? ->
        SetHeatmap2DOpacity(view, value)
      }
      Prop("heatmap2DBrightness") { view: DailySyncNativeMapView, value: Double? ->
        SetHeatmap2DBrightness(view, value)
      }
      Prop("heatmap2DContrast") { view: DailySyncNativeMapView, value: Double? ->
        SetHeatmap2DContrast(view, value)
      }
      Prop("heatmap2DSaturation") { view: DailySyncNativeMapView, value: Double? ->
        SetHeatmap2DSaturation(view, value)
      }
      Prop("heatmap2DVisible") { view: DailySyncNativeMapView, value: Boolean? ->
        SetHeatmap2DVisible(view, value)
      }
      // A null here reaches SetShowsUserLocation unchanged, so its handling is left to that
      // helper.
      Prop("showsUserLocation") { view: DailySyncNativeMapView, value: Boolean? ->
        SetShowsUserLocation(view, value)
      }
    }
  }
}
