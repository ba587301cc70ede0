/*
 * Passes the TianDiTu key list, or null, straight through to the view.
 */
package expo.modules.dailysyncnativemap

internal object TianDiTuKeysSetter : (DailySyncNativeMapView, List<String>?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: List<String>?) = view.setTianDiTuKeys(value)
}
