/*
 * Drives getCurrentPosition through the app host against Robolectric's shadow LocationManager. The
 * three numbers act as a timeout, a maximum age for cached fixes and a fallback age applied after
 * the timeout, as the cases show; the main looper is advanced by hand so timers fire on demand.
 */
package cn.qualazo.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import cn.qualazo.app.android.AppHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailySyncLocationModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val locations = shadowOf(application.getSystemService(LocationManager::class.java))

  @Before
  fun start() {
    AppHost.start()
  }

  private fun grant() = shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

  /**
   * The fix's time lies ageMs before now; accuracy is set only when given, so a fix built without
   * it carries none.
   */
  private fun fix(provider: String, ageMs: Long, accuracy: Float? = null) = Location(provider).apply {
    latitude = 31.23
    longitude = 121.47
    accuracy?.let { this.accuracy = it }
    time = System.currentTimeMillis() - ageMs
  }

  /** Waits until the request has registered for updates and started its timeout. */
  private fun awaitListening() = AppHost.await("not listening") { locations.locationUpdateListeners.isNotEmpty() }

  private fun disableProviders() {
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
  }

  @Test
  fun getCurrentPositionResolvesWithALiveFix() {
    grant()
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // A maximum age of 0 and no cached fix leave the request waiting on a live update.
    val promise = AppHost.call("DailySyncLocation.getCurrentPosition", 5000.0, 0.0, 0.0)
    awaitListening()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertFalse(promise.isDone)

    val live = fix(LocationManager.GPS_PROVIDER, 0)
    locations.simulateLocation(live)

    // The live fix has no accuracy, so the resolved map holds only the coordinates and the
    // timestamp as a Double.
    assertEquals(
      mapOf("latitude" to 31.23, "longitude" to 121.47, "timestamp" to live.time.toDouble()),
      AppHost.settle(promise).get()
    )
  }

  @Test
  fun permissionAndProviderErrors() {
    // Permission has not been granted yet, so the call is rejected before any provider check.
    assertEquals("permission-denied", AppHost.error("DailySyncLocation.getCurrentPosition", 1000, 0, 0).code)

    grant()
    disableProviders()
    // Generous ages still fail, because no cached fix exists and both providers are off.
    val noProvider = AppHost.error("DailySyncLocation.getCurrentPosition", 1000, 60_000, 60_000)
    assertEquals("position-unavailable" to "No Android location provider is enabled", noProvider.code to noProvider.message)
  }

  @Test
  fun cachedFixesWithinTheirAges() {
    grant()
    disableProviders()
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10_000, 25f))
    locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 2_000, 8f))

    // The newest cached fix, fresh enough for maximumAgeMs, with its accuracy.
    val fresh = AppHost.result("DailySyncLocation.getCurrentPosition", 1000, 60_000, 0) as Map<*, *>
    // 8.0 identifies the 2 s old passive fix, not the 10 s old network fix with accuracy 25.
    assertEquals(8.0, fresh["accuracy"])
    // Too old for maximumAgeMs and no provider: only the fallback age can accept it.
    assertEquals(8.0, (AppHost.result("DailySyncLocation.getCurrentPosition", 1000, 1000, 60_000) as Map<*, *>)["accuracy"])
    // With both ages at 1000 ms, the 2 s old fix fits neither, so the call fails.
    assertEquals("position-unavailable", AppHost.error("DailySyncLocation.getCurrentPosition", 1000, 1000, 1000).code)
  }

  @Test
  fun timeoutFallsBackToACachedFixOrFails() {
    grant()
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30_000))

    val withFallback = AppHost.call("DailySyncLocation.getCurrentPosition", 1000, 0, 120_000)
    awaitListening()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    // At 300 ms into the 1000 ms timeout, the cached fix has not been used yet.
    assertFalse(withFallback.isDone)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    // Another 800 ms passes the timeout at 1100 ms, and the 30 s old fix falls within the 120 s
    // fallback age.
    assertEquals(31.23, (AppHost.settle(withFallback).get() as Map<*, *>)["latitude"])

    // The timeout is clamped to at most 5.5 s.
    val withoutFallback = AppHost.call("DailySyncLocation.getCurrentPosition", 60_000, 0, 1_000)
    awaitListening()
    // 5600 ms passes the 5.5 s cap, and the cached fix, over 30 s old, exceeds the 1 s fallback
    // age, so the call times out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_600))
    val timeout = AppHost.error(withoutFallback)
    assertEquals("timeout" to "Android system location request timed out", timeout.code to timeout.message)
  }
}
