package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object CenterCoordinateSetter : Function2<DailySyncNativeMapView, List<Double>?, Unit> {
  override fun invoke(view: DailySyncNativeMapView, value: List<Double>?) {
    // A null coordinate list is ignored, so the view keeps its existing center.
    value?.let { view.setCenterCoordinate(it) }
  }
}
