// Stand-in for Expo's ApplicationLifecycleDispatcher. No module in this app listens to the
// application's lifecycle, so the dispatcher only records what it was told.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.HostLog

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {
    HostLog.add("onApplicationCreate ${application.javaClass.simpleName}")
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    HostLog.add("onConfigurationChanged orientation=${newConfig.orientation}")
  }
}
