package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object ServerUrlSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * Null is passed straight through, so clearing the prop still reaches the view.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setServerUrl(value)
}
