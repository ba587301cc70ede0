package expo.modules.dailysyncnativemap

import android.util.Log
import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.CustomLayerRenderParameters
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Bridges Mapbox's custom layer callbacks to the native heatmap renderer.
 */
internal class DailySyncHeatmapLayerHost : CustomLayerHost {
  @Volatile private var nativeHandle: Long = nativeCreate()
  /** MVP from the most recent render(), used by pickActivity. Null until the
   * first layer render and after context loss or deinitialize. */
  @Volatile private var lastMvp: DoubleArray? = null
  @Volatile private var lastViewportWidth = 0f
  @Volatile private var lastViewportHeight = 0f
  /** Render-loop callback with the uploaded mesh's revision (>= 0). Only fired
   * when the revision reported by the native render changes, never per frame. */
  var onMeshUploaded: ((Long) -> Unit)? = null
  /** Fired when the GL resources go away (context loss, deinitialize, or a
   * negative revision from the native render). */
  var onResourcesInvalidated: (() -> Unit)? = null
  @Volatile var terrainEnabled: Boolean = false
  /**
   * No real revision equals this sentinel, so the first render after creation, context loss or
   * deinitialize always fires a callback, even if the revision is unchanged.
   */
  private var lastUploadedRevision = Long.MIN_VALUE

  /**
   * A single background daemon thread that runs tile loads and the native
   * destroy, so they execute sequentially and off the caller's thread.
   */
  private val meshQueue: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "heatmap-mesh").apply { isDaemon = true }
  }
  private var disposed = false
  /** Held by each native call on the render thread and by the queued nativeDestroy, so the
   * destroy waits for a call that read the handle before dispose() zeroed it. */
  private val renderLock = Any()
  /** Monotonic stamp for in-flight loads. A load whose stamp is no longer
   * current when it reaches the queue is dropped unexecuted. */
  private var generation: Int = 0

  /**
   * Loads the tiles on [meshQueue]. Each call supersedes earlier loads: it bumps
   * [generation] and cancels pending native work via cancelPendingLoads.
   *
   * @param completion called with the native load result when the load is still
   * current after it finishes; called with false when the host is disposed, the
   * native handle is gone, or the load was superseded before it started.
   */
  fun loadTilesAsync(
    tiles: List<ByteArray>,
    demKeys: List<String> = emptyList(),
    demHeights: List<FloatArray> = emptyList(),
    revision: Long = 0L,
    requireComplete: Boolean = false,
    completion: ((Boolean) -> Unit)? = null
  ) {
    // Check and claim the load ticket atomically, under the same lock dispose()
    // holds, so no load is scheduled after disposal.
    val scheduled = synchronized(this) {
      if (disposed) {
        false
      } else {
        generation += 1
        val gen = generation

        // Cancel any load currently in the queue or executing inside JNI.
        cancelPendingLoads()

        meshQueue.execute {
          val handle = nativeHandle
          // This runs on the queue thread. A later load or dispose() bumps generation, so a task
          // queued before them reports false without any native call. After dispose() the handle
          // also reads 0.
          if (handle == 0L || !synchronized(this) { generation == gen }) {
            completion?.invoke(false)
            return@execute
          }

          val succeeded = nativeLoadTiles(
            handle,
            tiles.toTypedArray(),
            demKeys.toTypedArray(),
            demHeights.toTypedArray(),
            revision,
            requireComplete
          )

          // Report nothing if superseded during decode.
          if (synchronized(this) { generation == gen }) {
            if (succeeded) {
              onMetricsUpdate?.invoke(
                nativeGetVertexCount(handle),
                nativeGetPathCount(handle)
              )
            }
            // This runs on the heatmap-mesh thread, not the caller's.
            completion?.invoke(succeeded)
          }
        }
        true
      }
    }
    // This is reached only when disposed. Here completion runs on the caller's thread, outside the
    // lock.
    if (!scheduled) completion?.invoke(false)
  }

  /**
   * Pick the activity whose path passes nearest [x],[y] (screen px).
   * Returns null on a miss; on a hit returns the activity ids, distance, and
   * the picked geographic coordinate.
   */
  fun pickActivity(x: Float, y: Float, hitRadiusPixels: Float = 8f): Map<String, Any>? {
    // The volatile fields are read once, so the checks and the native call see the same values.
    val handle = nativeHandle
    val mvp = lastMvp
    // Width stays 0 until a render with a positive size, so this check also covers the case where
    // no frame has been drawn yet.
    if (handle == 0L || mvp == null || lastViewportWidth <= 0f) {
      Log.i("HeatmapPick", "no camera state yet (handle=$handle mvp=${mvp != null})")
      return null
    }
    // Zeroing first means a native call that writes nothing leaves the hit flag at 0, which counts
    // as a miss.
    pickMetrics.fill(0f)
    // The radius is scaled like the viewport, so the default 8 at density 3 becomes 24.
    val ids = nativePickActivity(
      handle, x, y, mvp,
      lastViewportWidth, lastViewportHeight,
      hitRadiusPixels * density, pickMetrics
    )
    // pickMetrics[0] is the native hit flag.
    if (ids.isNullOrEmpty() || pickMetrics[0] < 0.5f) {
      Log.i("HeatmapPick", "miss at ($x, $y) radius=${density * hitRadiusPixels} " +
        "viewport=${lastViewportWidth}x$lastViewportHeight paths=${nativeGetPathCount(handle)}")
      return null
    }
    Log.i("HeatmapPick", "hit ${ids.first()} dist=${pickMetrics[1]}")
    // Coordinates are widened from Float, so they carry only float precision.
    return mapOf(
      "hit" to true,
      "activityId" to ids.first(),
      "activityIds" to ids.toList(),
      "distance" to pickMetrics[1],
      "lon" to pickMetrics[2].toDouble(),
      "lat" to pickMetrics[3].toDouble(),
      "alt" to pickMetrics[4].toDouble(),
      "pathCount" to pickMetrics[5].toInt()
    )
  }

  fun setHighlightedActivity(activityId: String?) {
    val handle = nativeHandle
    // A null id is sent as an empty string, because the native call takes a non-null id.
    if (handle != 0L) nativeSetHighlightedActivity(handle, activityId ?: "")
  }

  /**
   * Cancels any in-flight and queued native loads, then clears the mesh.
   */
  fun clearGeometry() {
    val handle = nativeHandle
    if (handle != 0L) {
      nativeCancelPendingLoads(handle)
      nativeClearGeometry(handle)
    }
  }

  override fun initialize() {
    synchronized(renderLock) {
      val handle = nativeHandle
      if (handle != 0L) nativeInitialize(handle)
    }
  }

  override fun render(parameters: CustomLayerRenderParameters) {
    // Nothing to draw once the host has been disposed.
    val handle = nativeHandle
    if (handle == 0L) return
    val width = parameters.width
    val height = parameters.height
    // Zero-size frames keep the previous MVP and viewport for picking.
    if (width <= 0.0 || height <= 0.0) return
    val mvp = HeatmapProjection.composeMvp(parameters.projectionMatrix, parameters.zoom)
    lastMvp = mvp
    // The viewport is stored in physical pixels for picking, while nativeRender gets the unscaled
    // size. For example, width 400 at density 2.5 is stored as 1000.
    lastViewportWidth = width.toFloat() * density
    lastViewportHeight = height.toFloat() * density
    // A handle still set under the lock stays live until nativeRender returns.
    val revision = synchronized(renderLock) {
      if (nativeHandle == 0L) return
      nativeRender(handle, mvp, width.toFloat(), height.toFloat(), terrainEnabled)
    }
    if (revision != lastUploadedRevision) {
      lastUploadedRevision = revision
      // A negative revision reports invalidation instead of an upload.
      if (revision < 0) {
        onResourcesInvalidated?.invoke()
      } else {
        onMeshUploaded?.invoke(revision)
      }
    }
  }

  override fun contextLost() {
    lastUploadedRevision = Long.MIN_VALUE
    onResourcesInvalidated?.invoke()
    lastMvp = null
    synchronized(renderLock) {
      val handle = nativeHandle
      if (handle != 0L) nativeDeinitialize(handle)
    }
  }

  override fun deinitialize() {
    lastMvp = null
    lastUploadedRevision = Long.MIN_VALUE
    onResourcesInvalidated?.invoke()
    synchronized(renderLock) {
      val handle = nativeHandle
      if (handle != 0L) nativeDeinitialize(handle)
    }
  }

  /**
   * Releases the handle once. The native destroy runs on [meshQueue], after any
   * work already queued there, and the queue is then shut down.
   */
  fun dispose() {
    // nativeHandle is read unsynchronized by render()/pickActivity(); the
    // meshQueue post is made under the same lock loadTilesAsync holds while it
    // checks `disposed` and submits, so no load can be enqueued after the
    // destroy block.
    synchronized(this) {
      if (disposed) return
      disposed = true
      // This bump makes every load still waiting on meshQueue fail its generation check and
      // complete with false.
      generation += 1
      onMetricsUpdate = null
      onMeshUploaded = null
      onResourcesInvalidated = null
      val handle = nativeHandle
      // The handle is zeroed before the destroy is queued, so every other method's handle != 0
      // guard skips native calls from here on.
      nativeHandle = 0L
      if (handle != 0L) {
        // Cancel in-flight native work before queuing the destroy.
        nativeCancelPendingLoads(handle)
        // The destroy is queued behind any task already on meshQueue, so a decode in progress
        // finishes with a live handle, and it waits for renderLock, so a native call on the render
        // thread does too. shutdown() still runs tasks submitted before it, so the destroy is not
        // dropped.
        meshQueue.execute { synchronized(renderLock) { nativeDestroy(handle) } }
      }
      meshQueue.shutdown()
    }
  }

  // Asks the native side to cancel in-flight and pending loads.
  fun cancelPendingLoads() {
    val handle = nativeHandle
    if (handle != 0L) nativeCancelPendingLoads(handle)
  }

  /** Called after each successful, still-current load with the vertex and path counts. */
  var onMetricsUpdate: ((vertexCount: Int, pathCount: Int) -> Unit)? = null

  var opacity: Float = 0.85f
    set(value) {
      field = value
      // After dispose() only the field changes, and nothing reaches the native side.
      if (nativeHandle != 0L) nativeSetOpacity(nativeHandle, value)
    }

  var isMulticolor: Boolean = true
    set(value) {
      field = value
      if (nativeHandle != 0L) nativeSetMulticolor(nativeHandle, value)
    }

  var heatmapPalette: IntArray = IntArray(0)
    set(value) {
      field = value
      if (nativeHandle != 0L) nativeSetHeatmapPalette(nativeHandle, value)
    }

  @Volatile var density: Float = 1f
  // Scratch buffer reused by every pickActivity() call to avoid a per-tap
  // FloatArray allocation. Filled by nativePickActivity.
  private val pickMetrics = FloatArray(6)

  var lineWidthPx: Float = 1f
    set(value) {
      field = value
      if (nativeHandle != 0L) nativeSetLineWidth(nativeHandle, value)
    }

  fun setReferencePoint(relativeX: Double, relativeY: Double, mapboxX: Float, mapboxY: Float) {
    if (nativeHandle != 0L) nativeSetReferencePoint(nativeHandle, relativeX, relativeY, mapboxX, mapboxY)
  }

  private external fun nativeCreate(): Long
  private external fun nativeDestroy(handle: Long)
  private external fun nativeLoadTiles(handle: Long, tiles: Array<ByteArray>, demKeys: Array<String>, demHeights: Array<FloatArray>, revision: Long, requireComplete: Boolean): Boolean
  private external fun nativeCancelPendingLoads(handle: Long)
  private external fun nativeClearGeometry(handle: Long)
  private external fun nativeInitialize(handle: Long)
  private external fun nativeDeinitialize(handle: Long)
  private external fun nativeRender(handle: Long, matrix: DoubleArray, width: Float, height: Float, terrainEnabled: Boolean): Long
  private external fun nativeSetOpacity(handle: Long, opacity: Float)
  private external fun nativeSetMulticolor(handle: Long, multicolor: Boolean)
  private external fun nativeSetHeatmapPalette(handle: Long, packed: IntArray)
  private external fun nativeGetVertexCount(handle: Long): Int
  private external fun nativeGetPathCount(handle: Long): Int
  private external fun nativeSetLineWidth(handle: Long, widthPx: Float)
  private external fun nativeSetReferencePoint(handle: Long, relativeX: Double, relativeY: Double, mapboxX: Float, mapboxY: Float)
  /** Returns the activity ids of the hit, or null on a miss.
   *  outMetrics receives the hit flag, distance, lon, lat, alt and path count. */
  private external fun nativePickActivity(handle: Long, x: Float, y: Float, matrix: DoubleArray, width: Float, height: Float, hitRadiusPx: Float, outMetrics: FloatArray): Array<String>?
  private external fun nativeSetHighlightedActivity(handle: Long, activityId: String)

  companion object {
    init {
      // This runs from the class's static initializer, before any instance calls nativeCreate().
      System.loadLibrary("dailysync_native_map")
    }
  }
}
