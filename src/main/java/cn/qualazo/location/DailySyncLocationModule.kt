/*
 * Returns one device position to JavaScript through an Expo native module, as a map of latitude,
 * longitude, optional accuracy and timestamp. The async function checks foreground permission and
 * clamps the caller's timings. It then suspends on the main thread while requestPosition picks
 * between a fresh cached fix, a listener on each enabled network or GPS provider, and an older
 * cached fix as fallback. A shared flag lets only the first of fix, timeout or cancellation finish
 * and clean up. OnCreate must run first, since it sets the context and location manager.
 */
package cn.qualazo.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class DailySyncLocationModule : Module() {
  /**
   * Timeouts are posted to the main looper, the same looper the listener uses, so fix and timeout
   * callbacks share one thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private lateinit var context: Context
  private lateinit var locationManager: LocationManager

  override fun definition() = ModuleDefinition {
    Name("DailySyncLocation")

    OnCreate {
      val reactContext = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      context = reactContext
      locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    AsyncFunction("getCurrentPosition") Coroutine { timeoutMs: Double, maximumAgeMs: Double, fallbackMaximumAgeMs: Double ->
      if (!hasForegroundLocationPermission()) {
        throw CodedException("permission-denied", "Foreground location permission is not granted", null)
      }

      // Clamping example: a timeout of 10000 becomes 5500 and 100 becomes 250, while negative ages
      // become 0, which disables that cache check.
      requestPosition(
        timeoutMs.toLong().coerceIn(250L, 5_500L),
        maximumAgeMs.toLong().coerceAtLeast(0L),
        fallbackMaximumAgeMs.toLong().coerceAtLeast(0L)
      )
    }
  }

  /**
   * Either fine or coarse permission is enough.
   */
  private fun hasForegroundLocationPermission(): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
      context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

  private suspend fun requestPosition(
    timeoutMs: Long,
    maximumAgeMs: Long,
    fallbackMaximumAgeMs: Long
  ): Map<String, Any> = withContext(Dispatchers.Main.immediate) {
    suspendCancellableCoroutine { continuation ->
      val enabledProviders = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        .filter { provider -> runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false) }
      // Each lookup is wrapped so a failing provider gives null. The passive provider is read for
      // cached fixes but never registered.
      val lastKnownLocations = listOf(
        LocationManager.NETWORK_PROVIDER,
        LocationManager.GPS_PROVIDER,
        LocationManager.PASSIVE_PROVIDER
      ).mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
      // Newest cached fix across all providers
      val lastKnown = lastKnownLocations.maxByOrNull { location -> location.time }

      // For example, with maximumAgeMs 60000 a 30-second-old fix returns at once, with no listener
      // registered.
      if (maximumAgeMs > 0 && lastKnown != null && isRecent(lastKnown, maximumAgeMs)) {
        continuation.resume(lastKnown.toResult())
        return@suspendCancellableCoroutine
      }

      if (enabledProviders.isEmpty()) {
        if (lastKnown != null && isRecent(lastKnown, fallbackMaximumAgeMs)) {
          continuation.resume(lastKnown.toResult())
        } else {
          continuation.resumeWithException(CodedException("position-unavailable", "No Android location provider is enabled", null))
        }
        return@suspendCancellableCoroutine
      }

      // Ensures only the first of fix, timeout or cancellation completes the request
      val completed = AtomicBoolean(false)
      // These are lateinit because cleanup, timeout and listener refer to one another. Both are
      // assigned before cleanup can run.
      lateinit var timeout: Runnable
      lateinit var listener: LocationListener

      fun cleanup() {
        mainHandler.removeCallbacks(timeout)
        runCatching { locationManager.removeUpdates(listener) }
      }

      fun resolve(location: Location) {
        // A later fix from a second provider is ignored here.
        if (!completed.compareAndSet(false, true)) return
        cleanup()
        // This avoids resuming a continuation that was already cancelled.
        if (continuation.isActive) continuation.resume(location.toResult())
      }

      timeout = Runnable {
        if (!completed.compareAndSet(false, true)) return@Runnable
        cleanup()
        if (!continuation.isActive) return@Runnable

        // The fallback accepts an older fix. With fallbackMaximumAgeMs 300000, a two-minute-old
        // fix resolves instead of raising timeout.
        if (lastKnown != null && isRecent(lastKnown, fallbackMaximumAgeMs)) {
          continuation.resume(lastKnown.toResult())
        } else {
          continuation.resumeWithException(CodedException("timeout", "Android system location request timed out", null))
        }
      }

      // Provider status changes are ignored, so a provider turning off mid-request only ends
      // through the timeout.
      listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = resolve(location)
        @Deprecated("Deprecated in Android")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
      }

      // Cancellation claims the flag so a late fix or timeout cannot resume the continuation.
      continuation.invokeOnCancellation {
        if (completed.compareAndSet(false, true)) cleanup()
      }

      // Try every enabled provider; succeed if at least one registration worked
      val registered = enabledProviders.map { provider ->
        runCatching {
          // Zero interval and distance ask for the first fix as soon as possible; the listener is
          // removed after it.
          locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        }.isSuccess
      }.any { it }

      if (registered) {
        // No timer is posted if the request already completed, for example by cancellation.
        if (!completed.get()) mainHandler.postDelayed(timeout, timeoutMs)
      } else {
        // The flag is set first so a later cancellation handler does nothing.
        completed.set(true)
        cleanup()
        if (lastKnown != null && isRecent(lastKnown, fallbackMaximumAgeMs)) {
          continuation.resume(lastKnown.toResult())
        } else {
          continuation.resumeWithException(CodedException("position-unavailable", "Unable to register for Android location updates", null))
        }
      }
    }
  }

  private fun isRecent(location: Location, maximumAgeMs: Long): Boolean {
    // A non-positive limit never counts as recent; a timestamp in the future is clamped to age
    // zero.
    if (maximumAgeMs <= 0L) return false
    val ageMs = (System.currentTimeMillis() - location.time).coerceAtLeast(0L)
    return ageMs <= maximumAgeMs
  }

  private fun Location.toResult(): Map<String, Any> = buildMap {
    put("latitude", latitude)
    put("longitude", longitude)
    // Accuracy is left out when the fix has none, so callers must treat it as optional.
    if (hasAccuracy()) put("accuracy", accuracy.toDouble())
    put("timestamp", time.toDouble())
  }
}
