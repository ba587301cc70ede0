package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object OrnamentsHiddenSetter : Function2<DailySyncNativeMapView, Boolean?, Unit> {
  /**
   * Null counts as false, so only an explicit true hides the ornaments.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Boolean?) = view.setOrnamentsHidden(value ?: false)
}
