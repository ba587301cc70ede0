package expo.modules.dailysyncnativemap

import android.view.View

object OnDestroyViewAction : (View) -> Unit {
  /**
   * The cast throws ClassCastException if given any other View type.
   */
  override operator fun invoke(view: View) {
    (view as DailySyncNativeMapView).onDestroy()
  }
}
