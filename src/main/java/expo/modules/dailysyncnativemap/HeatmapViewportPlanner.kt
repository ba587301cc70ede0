/*
 * Runs viewport planning on one background daemon thread and delivers only the newest result.
 * submit and cancel share a lock over the last input, the in-flight task and a revision counter.
 * Each call bumps the revision, and a task calls completion only if the revision still equals the
 * one it captured.
 */
package expo.modules.dailysyncnativemap

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class HeatmapViewportPlanner(
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "heatmap-planner").apply { isDaemon = true } },
) {
  private val lock = Any()
  private var inFlight: Future<*>? = null
  private var lastInput: HeatmapViewportInput? = null
  private var revision = 0

  fun submit(input: HeatmapViewportInput, completion: (HeatmapViewportPlan) -> Unit) {
    synchronized(lock) {
      // An input equal to the previous one is dropped, so no new plan is computed.
      if (input == lastInput) return
      lastInput = input
      revision += 1
      val current = revision
      // cancel(false) stops only a task that has not started; a running task finishes, but its
      // stale revision blocks delivery.
      inFlight?.cancel(false)
      inFlight = executor.submit {
        val viewport = HeatmapViewport.plan(
          zoom = input.zoom, west = input.west, south = input.south,
          east = input.east, north = input.north, centerLon = input.centerLon,
          centerLat = input.centerLat, pitch = input.pitch,
          viewportHeight = input.viewportHeight,
        )
        // Only deliver the result if no newer submission or cancel happened meanwhile
        if (synchronized(lock) { revision == current }) completion(viewport)
      }
    }
  }

  fun cancel() {
    synchronized(lock) {
      revision += 1
      // Clearing lastInput lets the same input be planned again after a cancel.
      lastInput = null
      inFlight?.cancel(false)
      inFlight = null
    }
  }
}
