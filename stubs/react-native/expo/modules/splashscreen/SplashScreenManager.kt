// Stand-in for expo-splash-screen's SplashScreenManager: there is no splash to draw here, so
// registering records the activity.
package expo.modules.splashscreen

import android.app.Activity
import com.facebook.react.HostLog

object SplashScreenManager {
  @JvmStatic
  fun registerOnActivity(activity: Activity) {
    HostLog.add("splash registered ${activity.javaClass.simpleName}")
  }
}
