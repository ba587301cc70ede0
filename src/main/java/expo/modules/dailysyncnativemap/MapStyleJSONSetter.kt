package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object MapStyleJSONSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * The style JSON string is passed unchanged to the view, null included.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setMapStyleJSON(value)
}
