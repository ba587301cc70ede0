package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object PreviewTrackGradientJSONSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * The gradient JSON string is handed to the view untouched, null included.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setPreviewTrackGradientJSON(value)
}
