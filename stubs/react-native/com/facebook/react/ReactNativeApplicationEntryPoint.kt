// Stand-in for React Native's ReactNativeApplicationEntryPoint. The native engine cannot load on
// the JVM; loading is recorded, and a ReactHost refuses to start before it.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
    HostLog.add("loadReactNative")
  }
}
