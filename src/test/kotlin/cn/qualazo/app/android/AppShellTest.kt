/*
 * Boots the application and its main activity under Robolectric and checks the startup log, module
 * registration, saved-state handling and back navigation, reading the HostLog entries the app
 * writes as it runs.
 */
package cn.qualazo.app.android

import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.HostLog
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
  private val application = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun startLoadsReactNativeAndRegistersEveryModuleOnce() {
    // Only the last three startup entries are compared, so earlier log lines do not matter.
    assertEquals(
      listOf("releaseLevel STABLE", "loadReactNative", "onApplicationCreate MainApplication"),
      HostLog.drain().takeLast(3)
    )
    // Two reads return one instance, so the host is built once and reused.
    assertSame(application.reactHost, application.reactHost)

    Robolectric.buildActivity(MainActivity::class.java).setup()
    // One name per module, in the same order as the classes in PackageList.
    assertEquals(
      listOf("DailySyncLocation", "DailySyncWechatPay", "LogtoNativeAuth", "DailySyncNativeMap", "ExpoAppMetrics"),
      application.reactHost.moduleNames
    )

    application.onConfigurationChanged(
      Configuration(application.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    )
    // ORIENTATION_LANDSCAPE is 2 in Android, which is the value the logged line reports.
    assertEquals("onConfigurationChanged orientation=2", HostLog.drain().last())
  }

  @Test
  fun mainActivityRegistersSplashFirstAndNeverRestoresState() {
    // Draining first drops the application's startup lines, so only this activity's entries are
    // checked.
    HostLog.drain()
    val saved = Bundle().apply { putString("restored", "yes") }
    val activity = Robolectric.buildActivity(MainActivity::class.java).create(saved).get()

    val log = HostLog.drain()
    // A non-empty bundle is passed in, yet the delegate logs savedState=false, and the splash
    // entry comes before it.
    assertEquals(
      listOf("splash registered MainActivity", "delegate onCreate savedState=false"),
      log.filter { it.startsWith("splash") || it.startsWith("delegate onCreate") }
    )
    assertEquals("run component main", log.last())
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(delegate.delegate is DefaultReactActivityDelegate)
  }

  @Test
  fun backPressAboveApi30TakesTheDefaultHandling() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    activity.onBackPressed()

    assertTrue(activity.isFinishing)
  }
}
