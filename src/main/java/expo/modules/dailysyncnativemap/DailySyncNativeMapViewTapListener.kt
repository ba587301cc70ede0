/*
 * Forwards each single tap's x and y to the map view unless the view's suppressOrbitTap flag is
 * set.
 */
package expo.modules.dailysyncnativemap

import android.view.GestureDetector
import android.view.MotionEvent

class DailySyncNativeMapViewTapListener internal constructor(
  private val view: DailySyncNativeMapView
) : GestureDetector.SimpleOnGestureListener() {
  override fun onSingleTapUp(event: MotionEvent): Boolean {
    // The tap still counts as consumed when suppressed.
    if (view.suppressOrbitTap) return true
    view.handleMapTap(event.x, event.y)
    return true
  }
}
