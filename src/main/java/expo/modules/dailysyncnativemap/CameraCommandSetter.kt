/*
 * Forwards a camera command map, possibly null, unchanged to setCameraCommand on the view.
 */
package expo.modules.dailysyncnativemap

internal object CameraCommandSetter : (DailySyncNativeMapView, Map<String, Any?>?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Map<String, Any?>?) {
    view.setCameraCommand(value)
  }
}
