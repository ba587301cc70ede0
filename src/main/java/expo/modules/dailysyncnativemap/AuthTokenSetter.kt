package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object AuthTokenSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * Null is forwarded unchanged, so the view receives the cleared token.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setAuthToken(value)
}
