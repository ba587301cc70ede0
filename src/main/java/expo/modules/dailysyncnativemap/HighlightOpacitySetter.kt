/*
 * Sets highlight opacity on the view, substituting 1.0 when no value is given.
 */
package expo.modules.dailysyncnativemap

internal object HighlightOpacitySetter : (DailySyncNativeMapView, Double?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Double?) = view.setHighlightOpacity(value ?: 1.0)
}
