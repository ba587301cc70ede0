/*
 * Sets the view's stack floor, and makes no call when the value is null.
 */
package expo.modules.dailysyncnativemap

internal object StackFloorSetter : (DailySyncNativeMapView, Float?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Float?) { value?.let { view.setStackFloor(it) } }
}
