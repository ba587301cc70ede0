/*
 * Sets ornament hiding on the view, with a null value treated as false.
 */
package expo.modules.dailysyncnativemap

internal object OrnamentsHiddenSetter : (DailySyncNativeMapView, Boolean?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Boolean?) = view.setOrnamentsHidden(value ?: false)
}
