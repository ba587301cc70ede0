/*
 * Collapses bursts of calls into one delayed run. The first schedule call arms a single task after
 * intervalMs, and later calls are ignored until that task starts. cancel drops the armed task, and
 * the lock guards pending across caller and scheduler threads.
 */
package expo.modules.dailysyncnativemap

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class HeatmapUpdateThrottle(
  private val intervalMs: Long = 200L,
  private val scheduler: ScheduledExecutorService = defaultScheduler(),
) {
  private var pending: ScheduledFuture<*>? = null
  private val lock = Any()

  fun schedule(action: () -> Unit) {
    synchronized(lock) {
      // Calls arriving while one is already scheduled are dropped.
      if (pending != null) return
      pending = scheduler.schedule(
        {
          // pending is cleared before action runs, so calls made during or after action arm a new
          // run.
          synchronized(lock) { pending = null }
          action()
        },
        intervalMs,
        TimeUnit.MILLISECONDS,
      )
    }
  }

  fun cancel() {
    synchronized(lock) {
      pending?.cancel(false)
      pending = null
    }
  }

  private companion object {
    fun defaultScheduler(): ScheduledExecutorService =
      Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "heatmap-throttle").apply { isDaemon = true }
      }
  }
}
