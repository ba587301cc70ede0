package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object TerrainUrlTemplateSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * A null template is forwarded to the view as is rather than skipped.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setTerrainUrlTemplate(value)
}
