package cn.qualazo.app.android

import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as Robolectric does and calls its registered modules as JavaScript would. */
object AppHost {
  fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  fun call(function: String, vararg args: Any?): CompletableFuture<Any?> {
    val (module, name) = function.split(".")
    return (RuntimeEnvironment.getApplication() as MainApplication).reactHost.callFunction(module, name, args.toList())
  }

  /** Runs the main looper and lets background work run until [condition] holds, or fails after ten seconds. */
  fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(2)
    }
    assertTrue(what, condition())
  }

  /** Runs the main looper until the promise settles. */
  fun settle(promise: CompletableFuture<Any?>): CompletableFuture<Any?> {
    await("promise still open", promise::isDone)
    return promise
  }

  fun result(function: String, vararg args: Any?): Any? = settle(call(function, *args)).get()

  fun error(promise: CompletableFuture<Any?>): CodedException =
    try {
      settle(promise).get()
      throw AssertionError("expected a rejection")
    } catch (rejection: ExecutionException) {
      rejection.cause as CodedException
    }

  fun error(function: String, vararg args: Any?): CodedException = error(call(function, *args))
}
