// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level the app sets and
// the Fabric flag it reads.
package com.facebook.react.defaults

import com.facebook.react.HostLog
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
    set(value) {
      field = value
      HostLog.add("releaseLevel $value")
    }

  val fabricEnabled: Boolean
    get() = true
}
