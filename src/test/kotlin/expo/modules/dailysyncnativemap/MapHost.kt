package expo.modules.dailysyncnativemap

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import cn.qualazo.app.android.AppHost
import cn.qualazo.app.android.MainApplication
import com.mapbox.maps.MapView
import com.mapbox.maps.Style
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Creates the map view as the host does, in MainActivity at a size, and plays the user's part. */
class MapHost(props: Map<String, Any?> = emptyMap(), width: Int = 320, height: Int = 400) {
  private val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
  // The view sends some events from the heatmap mesh loader's thread.
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val view: DailySyncNativeMapView
  val map: MapView
  val style: Style get() = map.mapboxMap.style!!

  init {
    ShadowChoreographer.setPaused(true)
    val activity = AppHost.start()
    host.viewEventListener = { _, name, payload -> events += name to payload }
    view = host.createView("DailySyncNativeMap", activity) as DailySyncNativeMapView
    set(props)
    activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(width, height)) })
    map = view.getChildAt(0) as MapView
    pass(32)
  }

  fun set(props: Map<String, Any?>) = host.updateProps("DailySyncNativeMap", view, props)

  fun set(vararg props: Pair<String, Any?>) = set(props.toMap())

  /** Lets [ms] of main-looper time pass, frame by frame. */
  fun pass(ms: Long) {
    var left = ms
    while (left > 0) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(16, left)))
      left -= 16
    }
  }

  /** Runs the main looper and lets background work run until [condition] holds, for five seconds at most. */
  fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out; events: ${events.map { it.first }}" }
      pass(16)
      Thread.sleep(2)
    }
  }

  /** Taps at a view point, then lets the double-tap timeout pass so the tap is confirmed. */
  fun tap(x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
      MotionEvent.obtain(time, time, it, x, y, 0).also(view::dispatchTouchEvent).recycle()
    }
    pass(ViewConfiguration.getDoubleTapTimeout().toLong() + 16)
  }

  fun destroy() {
    host.destroyView("DailySyncNativeMap", view)
    (view.parent as FrameLayout).removeView(view)
  }

  fun named(name: String) = events.filter { it.first == name }.map { it.second }

  fun property(layer: String, name: String) = style.getStyleLayerProperty(layer, name).contents

  val camera get() = map.mapboxMap.cameraState
}
