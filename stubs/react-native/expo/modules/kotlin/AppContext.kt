// Stand-in for Expo's AppContext: the application context and the current activity that modules
// see.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(context: Context) {
  val reactContext: Context? = context

  @Volatile
  var currentActivity: Activity? = null
}
