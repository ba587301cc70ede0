// Stand-in for Expo's AppContext: the application context and the current activity that modules
// see.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View

class AppContext(context: Context) {
  val reactContext: Context? = context

  @Volatile
  var currentActivity: Activity? = null

  /** Where the host receives view events. */
  var viewEventListener: ((View, String, Map<String, Any?>) -> Unit)? = null

  fun dispatchViewEvent(view: View, name: String, payload: Map<String, Any?>) {
    viewEventListener?.invoke(view, name, payload)
  }
}
