// Stand-in for Expo's ExpoReactHostFactory: builds the app's ReactHost from its module list.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packages: List<Class<out Module>>): ReactHost =
    ReactHost(context, packages)
}
