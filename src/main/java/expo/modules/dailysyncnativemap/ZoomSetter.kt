package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object ZoomSetter : Function2<DailySyncNativeMapView, Double?, Unit> {
  /**
   * A null zoom is dropped, which leaves the view's current zoom in place.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Double?) { value?.let { view.setZoom(it) } }
}
