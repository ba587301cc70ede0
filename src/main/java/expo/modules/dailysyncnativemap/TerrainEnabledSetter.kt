/*
 * Turns terrain on or off on the view, treating a null value as false.
 */
package expo.modules.dailysyncnativemap

internal object TerrainEnabledSetter : (DailySyncNativeMapView, Boolean?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Boolean?) = view.setTerrainEnabled(value ?: false)
}
