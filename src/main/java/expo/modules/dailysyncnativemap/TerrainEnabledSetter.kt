package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object TerrainEnabledSetter : Function2<DailySyncNativeMapView, Boolean?, Unit> {
  /**
   * Null counts as false, so removing the prop disables terrain.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Boolean?) = view.setTerrainEnabled(value ?: false)
}
