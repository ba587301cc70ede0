/*
 * Forwards the terrain URL template, null included, to the view without any change.
 */
package expo.modules.dailysyncnativemap

internal object TerrainUrlTemplateSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setTerrainUrlTemplate(value)
}
