package com.facebook.react

import android.app.Application
import cn.qualazo.location.DailySyncLocationModule
import cn.qualazo.logto.LogtoNativeAuthModule
import cn.qualazo.wechatpay.DailySyncWechatPayModule
import expo.modules.appmetrics.AppMetricsModule
import expo.modules.dailysyncnativemap.DailySyncNativeMapModule
import expo.modules.kotlin.modules.Module

/**
 * The app's module list, as autolinking would generate it: every Expo module the host registers.
 */
class PackageList(private val application: Application) {
  val packages: List<Class<out Module>>
    get() = listOf(
      DailySyncLocationModule::class.java,
      DailySyncWechatPayModule::class.java,
      LogtoNativeAuthModule::class.java,
      DailySyncNativeMapModule::class.java,
      AppMetricsModule::class.java,
    )
}
