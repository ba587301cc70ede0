// Stand-in for React Native's ReactActivityDelegate: starts the app's ReactHost for the activity,
// keeps the host's current activity, and answers back presses as a JavaScript side with no
// back handler does (the default handling).
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  private val mainComponentName: String?,
) {
  open fun getMainComponentName(): String? = mainComponentName

  protected open fun getReactHost(): ReactHost? =
    (activity?.application as? ReactApplication)?.reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    HostLog.add("delegate onCreate savedState=${savedInstanceState != null}")
    val host = getReactHost() ?: return
    host.start(activity!!)
    HostLog.add("run component ${getMainComponentName()}")
  }

  open fun onResume() {
    getReactHost()?.appContext?.currentActivity = activity
  }

  open fun onDestroy() {
    val context = getReactHost()?.appContext ?: return
    if (context.currentActivity === activity) context.currentActivity = null
  }

  open fun onBackPressed(): Boolean {
    val target = activity ?: return false
    HostLog.add("hardwareBackPress unhandled by JS")
    target.invokeDefaultOnBackPressed()
    return true
  }
}
