// Stand-in for React Native's DefaultReactActivityDelegate: a ReactActivityDelegate whose constructor
// takes the Fabric flag, which the stand-in has no renderer to apply.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
