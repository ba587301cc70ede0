/*
 * Forwards the highlighted activity id, possibly null, to the view unchanged.
 */
package expo.modules.dailysyncnativemap

internal object HighlightedActivityIdSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setHighlightedActivityId(value)
}
