package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object HighlightedActivityIdSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * A null id reaches the view unchanged, and no default is substituted.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setHighlightedActivityId(value)
}
