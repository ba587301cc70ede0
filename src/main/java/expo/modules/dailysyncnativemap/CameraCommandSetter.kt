package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object CameraCommandSetter : Function2<DailySyncNativeMapView, Map<String, Any?>?, Unit> {
  override fun invoke(view: DailySyncNativeMapView, value: Map<String, Any?>?) {
    // Every update is forwarded, null included. No command is filtered here.
    view.setCameraCommand(value)
  }
}
