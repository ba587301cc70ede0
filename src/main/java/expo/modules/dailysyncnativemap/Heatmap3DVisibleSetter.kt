package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object Heatmap3DVisibleSetter : Function2<DailySyncNativeMapView, Boolean?, Unit> {
  /**
   * A missing or null value is passed as false, turning the 3D heatmap off.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Boolean?) = view.setHeatmap3DVisible(value ?: false)
}
