/*
 * Embeds a Mapbox map in an Expo view and draws two heatmaps on it: a 3D track mesh drawn by a
 * custom GPU layer, and a 2D raster heatmap. GeoJSON highlight, selection-point and preview
 * overlays sit on top, and state goes back to JavaScript through view events. Camera changes flow
 * through the viewport planner into the tile store. Missing tiles are fetched over HTTP or read
 * from a local file, then built into a mesh that DailySyncHeatmapLayerHost uploads. Its upload
 * callback decides whether the view is "ready", which cross-fades the 2D fallback against the 3D
 * layer. All shared state is changed on the main thread; background work posts its results to
 * mainHandler, and a generation counter plus several revision counters let late results be
 * recognised and dropped. A style reload destroys every layer, so each overlay keeps its own copy
 * of its data and is rebuilt from it in the style-loaded callback.
 */
package expo.modules.dailysyncnativemap

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.mapbox.bindgen.Value
import com.mapbox.common.MapboxOptions
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraChangedCallback
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.GlyphsRasterizationMode
import com.mapbox.maps.GlyphsRasterizationOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.CustomLayer
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.circleLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.generated.rasterLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.Encoding
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.generated.rasterDemSource
import com.mapbox.maps.extension.style.sources.generated.rasterSource
import com.mapbox.maps.extension.style.terrain.generated.terrain
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.camera
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.viewevent.ViewEventCallback
import expo.modules.kotlin.views.ExpoView

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

// DailySync 主地图视图：Mapbox MapView + CustomLayerHost 绘制 3D 热力轨迹，raster 图层显示 2D 热图。
@Suppress("TooManyFunctions")
class DailySyncNativeMapView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    /**
     * Events sent to the JavaScript side. Every payload is a string-keyed map built in this class;
     * for example, onTileLoadStatus carries status, loaded and total counts, byte total, tile
     * source and a message.
     */
    val onRenderMetrics: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onTileLoadStatus: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onTerrainStatus: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onHeatmapViewportReady: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onActivityPick: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onPreviewTrackPick: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onCameraChanged: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onOrbitEnded: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onStyleStatus: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onUserLocationDismiss: ViewEventCallback<Map<String, Any>> by EventDispatcher()

    /**
     * Assigned once in init, after the init options are built; every other member reaches the map
     * through it.
     */
    private val mapView: MapView

    /**
     * Background fetches, DEM loads and layerHost callbacks post their results here, so the fields
     * below are only read and written on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val layerHost: DailySyncHeatmapLayerHost = DailySyncHeatmapLayerHost()
    private val viewportThrottle = HeatmapUpdateThrottle()
    private val viewportPlanner = HeatmapViewportPlanner()
    private val terrainLoader = TerrainDemLoader()
    /**
     * Four daemon threads shared by remote tile fetches, local tile file reads and terrain DEM
     * loading; onDestroy shuts the pool down.
     */
    private val requestExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_REQUESTS) { runnable ->
        Thread(runnable, "heatmap-fetch").apply { isDaemon = true }
    }
    /**
     * Remote fetches in flight, keyed by tile key. pumpRequests uses its size to cap concurrency
     * at MAX_CONCURRENT_REQUESTS, and its keys to skip tiles already being fetched.
     */
    private val requests = HashMap<String, Future<*>>()
    private val tileStore = HeatmapTileStore()
    /**
     * Starts at -1 so that the first viewport plan is always logged, even one with zero tiles.
     */
    private var lastLoggedPlanSize = -1
    private var heatmap2DTiles: List<String> = emptyList()
    private var heatmap2DOpacity = HEATMAP_2D_DEFAULT_OPACITY
    private var heatmap2DBrightness = 0.15
    private var heatmap2DContrast = 0.13
    private var heatmap2DSaturation = 0.28
    private var heatmap2DVisible = false
    private var heatmap2DFallbackOpacity = 1.0
    private var heatmap3DVisible = false
    /**
     * Null means the ready 3D layer is drawn at opacityValue.
     */
    private var heatmap3DReadyOpacity: Float? = null
    /**
     * An empty scope turns readiness gating off: the 3D layer is drawn at opacityValue, the 2D
     * layer keeps its own opacity, and no onHeatmapViewportReady events are sent.
     */
    private var heatmapReadinessScope = ""
    private var viewportReady = false
    /**
     * Last input sent to the viewport planner; it suppresses a second submit for an unchanged
     * camera.
     */
    private var lastViewportInput: HeatmapViewportInput? = null
    /**
     * Input whose plan was actually applied. uploadedMeshCovers only trusts the upload for this
     * exact input.
     */
    private var lastAppliedViewportInput: HeatmapViewportInput? = null
    /**
     * True while a plan for the current camera is still outstanding. Readiness cannot become true
     * through coverage while this is set.
     */
    private var viewportPlanPending = true
    /**
     * Set only by applyViewport, and only when the plan reports complete coverage and contains at
     * least one key.
     */
    private var viewportCoverageComplete = false
    /**
     * Camera input seen at the last readiness decision. retainForCamera compares it with the new
     * camera to decide whether the old frame can stay on screen.
     */
    private var lastReadinessCamera: HeatmapViewportInput? = null
    /**
     * Bumped on every camera change, resize and release. A viewport plan computed under an older
     * value is not applied.
     */
    private var cameraRevision = 0L
    /**
     * Bumped by releaseHeatmap and by the moderate trim-memory path. Tile fetches, local loads,
     * DEM loads and mesh completions capture it and do nothing if it has moved on.
     */
    private var generation = 0L
    /**
     * Bumped whenever GPU resources may be gone, such as on style load, style JSON change or
     * release. It is part of every required snapshot, so older uploads stop matching.
     */
    private var gpuResourceRevision = 0L
    /**
     * Bumped each time the presentation session is cleared. A build made under an older value is
     * rejected in publishMesh and in onMeshUploaded.
     */
    private var presentationRevision = 0L
    /**
     * Bumped when terrain, terrain template, colour mode or palette changes, so a mesh built with
     * the old settings no longer matches.
     */
    private var meshConfigurationRevision = 0L
    /**
     * Incremented once per mesh build. It becomes the key that links the layerHost upload callback
     * back to its HeatmapMeshBuild.
     */
    private var meshBuildRevision = 0L
    /**
     * Builds handed to layerHost but not yet confirmed, keyed by build revision. onMeshUploaded
     * removes the confirmed one and every older one.
     */
    private val readinessBuilds = HashMap<Long, HeatmapMeshBuild>()
    /**
     * The snapshot that the visible frame is accepted against. It is set from uploadedSnapshot
     * when the view becomes ready, and cleared whenever the session is reset.
     */
    private var acceptedSnapshot: HeatmapMeshSnapshot? = null
    /**
     * Snapshot of the mesh that layerHost last confirmed as uploaded, with uploadedMeshTiles
     * holding the exact tile bytes it was built from.
     */
    private var uploadedSnapshot: HeatmapMeshSnapshot? = null
    /**
     * Tile bytes of the uploaded mesh. applyViewport and updateMeshFromTileCache reuse them while
     * the target is still compatible, so tiles need not be fetched again.
     */
    private var uploadedMeshTiles: Map<String, ByteArray> = emptyMap()
    /**
     * When true, the last uploaded frame may stay visible during camera movement even though the
     * new viewport is not fully covered yet.
     */
    private var retainCameraFrame = false
    /**
     * Last (scope, ready) pair sent to JavaScript, used to skip duplicate readiness events.
     */
    private var emittedReadiness: Pair<String, Boolean>? = null
    private var serverUrl: String = DEFAULT_SERVER
    private var authToken: String = ""
    private var queryParams: String = ""
    private var tileSource: String = "remote"
    private var localTilePath: String? = null
    private var lineWidthPt: Float = 1.0f
    private var opacityValue: Float = 0.85f
    private var colorMode: String = "multicolor"
    private var stackFloor: Float = 0.05f
    private var terrainEnabled: Boolean = false
    private var terrainZoom: Int = 13
    /**
     * Each terrain sampling-zoom change increments this and schedules a rebuild after 400 ms. Only
     * the run whose token is still current rebuilds, so a burst of zoom changes produces one
     * rebuild.
     */
    private var terrainRebuildToken = 0
    /**
     * Reentrancy guard: while a mesh build is in flight, further update requests only set
     * pendingMeshUpdate, and finishMeshUpdate replays them.
     */
    private var isUpdatingMesh = false
    private var pendingMeshUpdate = false
    private var recoveringFromMemoryWarning = false
    /**
     * Coalesces scheduleMeshUpdate calls into one run 100 ms later.
     */
    private var meshUpdateScheduled = false
    private var attached = false
    private var destroyed = false
    private var lastCameraEmitAt = 0L
    /**
     * Pending trailing camera emit. At most one exists at a time, and a forced emit cancels it.
     */
    private var trailingCameraRunnable: Runnable? = null
    private var orbitAnimator: ValueAnimator? = null
    /**
     * Non-null exactly while an orbit runs. It hides the logo and attribution, and makes the next
     * touch-down stop the orbit.
     */
    private var orbitNonce: Long? = null
    /**
     * Commands whose nonce equals this are ignored, so JavaScript must change the nonce to repeat
     * a command.
     */
    private var lastCameraCommandNonce = -1
    private var ornamentsHidden = false
    private var isCameraGestureActive = false
    /**
     * Fraction from 0 to 1 of the current orbit, reported in every camera event.
     */
    private var orbitProgress = 0.0

    // 点选标记的本地副本（空 = 不显示），保存 GeoJSON 字符串供延迟到 style 加载后再套用
    private var selectionPointGeoJSON: String? = null
    /**
     * Kept so that a layer rebuilt after a style reload or GeoJSON change uses the latest opacity.
     */
    private var selectionPointOpacity: Double = 0.4
    private val selectionPointSourceId = "dailysync-selection-point-source"
    private val selectionPointLayerId = "dailysync-selection-point"
    // 高亮轨迹 GeoJSON。
    private var highlightGeoJSON: String? = null
    private var highlightOpacity: Double = 1.0
    private val highlightSourceId = "dailysync-selected-track-source"
    private val highlightLayerId = "dailysync-selected-track"
    /**
     * Compared in setHighlightedActivityId so that an unchanged id does not trigger a redraw.
     */
    private var highlightedActivityId: String? = null

    private var showsUserLocation = false
    /**
     * Latest puck position from the location component, used by handleMapTap to test taps on the
     * puck.
     */
    private var lastUserCoordinate: Point? = null
    private val indicatorPositionChangedListener = OnIndicatorPositionChangedListener { point ->
        lastUserCoordinate = point
    }

    /**
     * Lazy, so it is created only after mapView has been assigned in init.
     */
    private val trackPreview: TrackPreviewOverlay by lazy { TrackPreviewOverlay(mapView) }

    /**
     * Last style JSON passed to loadStyleJson; an identical string is not reloaded.
     */
    private var appliedStyleJSON: String? = null
    /**
     * Starts empty, so the first packed palette (35 entries) always differs and is applied.
     */
    private var appliedPalette: IntArray = IntArray(0)

    /**
     * Uses the view's context if it is a LifecycleOwner, otherwise the current activity. If
     * neither is, no lifecycle events arrive and only attach, detach and visibility drive the map.
     */
    private val hostLifecycle: Lifecycle? = ((context as? LifecycleOwner)
        ?: (appContext.currentActivity as? LifecycleOwner))?.lifecycle

    /**
     * Restarts the map on host start only while attached and not destroyed. Host stop always ends
     * an orbit. Host destroy runs the full teardown in onDestroy.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            if (attached && !destroyed) {
                mapView.onStart()
                requestRender()
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            stopOrbit()
            if (!destroyed) mapView.onStop()
        }

        override fun onDestroy(owner: LifecycleOwner) = this@DailySyncNativeMapView.onDestroy()
    }

    /**
     * Memory callbacks post their work to mainHandler, so trimming runs after work already queued
     * there. onLowMemory is treated as RUNNING_CRITICAL.
     */
    private val componentCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            mainHandler.post { handleTrimMemory(level) }
        }

        override fun onLowMemory() {
            mainHandler.post { handleTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) }
        }

        override fun onConfigurationChanged(newConfig: Configuration) = Unit
    }

    // 单击转发给 handleMapTap；用于停止环绕的那次点击不再触发拾取。
    private val tapDetector: GestureDetector by lazy {
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    if (suppressOrbitTap) return false
                    handleMapTap(e.x, e.y)
                    return true
                }
            },
        )
    }

    /**
     * Set on each touch-down from whether an orbit was running, and read when the single tap is
     * confirmed.
     */
    internal var suppressOrbitTap = false

    init {
        // The token must be set before MapView is constructed below. resolveAccessToken throws if
        // the resource is missing or blank, so construction fails early.
        MapboxOptions.accessToken = resolveAccessToken(context)
        MapHttpInterceptor.registerIfNeeded()

        // Glyphs are rasterized locally with the sans-serif family instead of being downloaded as
        // font ranges.
        val options = MapInitOptions.getDefaultMapOptions(context).toBuilder()
            .glyphsRasterizationOptions(
                GlyphsRasterizationOptions.Builder()
                    .rasterizationMode(GlyphsRasterizationMode.ALL_GLYPHS_RASTERIZED_LOCALLY)
                    .fontFamily("sans-serif")
                    .build(),
            )
            .build()

        // 去掉 Mapbox 自带的 lifecycle 插件，生命周期由本视图管理。
        val plugins = MapInitOptions.defaultPluginList
            .filter { it.id != "MAPBOX_LIFECYCLE_PLUGIN_ID" }

        // No initial camera is passed; the camera is set right after construction. The map renders
        // into a TextureView.
        val initOptions = MapInitOptions(
            context = context,
            mapOptions = options,
            plugins = plugins,
            cameraOptions = null,
            textureView = true,
        )
        mapView = MapView(context, initOptions)
        addView(
            mapView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT),
        )

        // attribution 图标用中灰色。
        mapView.attribution.iconColor = Color.rgb(142, 142, 147)

        // Fixed starting camera: zoom 3, no bearing, no pitch. This is below any 3D zoom, so no
        // tiles are requested until the user zooms in.
        mapView.mapboxMap.setCamera(
            CameraOptions.Builder()
                .center(Point.fromLngLat(104.195397, 35.86166))
                .zoom(3.0)
                .bearing(0.0)
                .pitch(0.0)
                .build(),
        )

        layerHost.apply {
            // Metrics are posted to the main thread before being sent as an event, so the
            // layerHost callback thread never dispatches events itself.
            onMetricsUpdate = { vertexCount, pathCount ->
                mainHandler.post {
                    onRenderMetrics(mapOf("vertexCount" to vertexCount, "pathCount" to pathCount))
                }
            }
            // Runs when layerHost confirms a GPU upload for a build revision. The build is taken
            // from readinessBuilds, older pending builds are dropped, and the build is checked
            // against what the current camera needs. On success it becomes the uploaded (and
            // possibly accepted) presentation. Otherwise the uploaded state is cleared and, if
            // active, another build is scheduled.
            onMeshUploaded = { revision ->
                mainHandler.post {
                    if (destroyed) return@post
                    val build = readinessBuilds.remove(revision)
                    // Builds older than the confirmed one can no longer be the latest upload, so
                    // their tokens are discarded.
                    readinessBuilds.keys.removeAll { it < revision }
                    val input = currentHeatmapViewportInput()
                    val current = requiredMeshSnapshot(input?.zoom ?: mapView.mapboxMap.cameraState.zoom)
                    val sameResources = build?.let {
                        it.presentationRevision == presentationRevision &&
                            HeatmapViewportReadiness.isSameResources(it.snapshot, current)
                    } ?: false
                    // && binds tighter than ||, so a build is accepted when resources match and
                    // any one of these holds: it inherits or completes a target that the accepted
                    // snapshot still fits; it completes the target on its own; or it has an empty
                    // scope.
                    val compatible = build != null && sameResources && (
                        (build.inheritsPresentation || build.completeTarget) &&
                            HeatmapViewportReadiness.isCompatible(acceptedSnapshot, current) ||
                            build.completeTarget ||
                            build.snapshot.scope.isEmpty()
                        )
                    if (compatible) {
                        uploadedSnapshot = build!!.snapshot
                        uploadedMeshTiles = build.tiles
                        // The snapshot is accepted only when the current frame can continue from
                        // it; a build accepted only for being complete or unscoped waits for
                        // readiness before it is accepted.
                        acceptedSnapshot = if ((build.inheritsPresentation || build.completeTarget) &&
                            HeatmapViewportReadiness.isCompatible(acceptedSnapshot, current)
                        ) {
                            build.snapshot
                        } else {
                            null
                        }
                        // The last-readiness camera is preferred over the current input, so
                        // retention is judged against the camera the previous decision used.
                        retainCameraFrame = HeatmapViewportReadiness.retainForCamera(
                            uploadedSnapshot,
                            current,
                            lastReadinessCamera ?: input,
                            input,
                            viewportReady,
                            retainCameraFrame,
                            HeatmapViewportReadiness.isCompatible(acceptedSnapshot, current),
                        )
                        refreshViewportReadiness()
                        return@post
                    } else {
                        // A rejected build must not leave an older uploaded snapshot claiming
                        // coverage, so readiness is reset before a rebuild.
                        clearUploadedPresentation()
                    }
                    if (heatmapActive) scheduleMeshUpdate()
                }
            }
            // layerHost reports that its GPU resources were lost. Readiness is invalidated, and
            // the mesh is rebuilt while the heatmap is active.
            onResourcesInvalidated = {
                mainHandler.post {
                    if (destroyed) return@post
                    invalidateGpuReadiness()
                    if (heatmapActive) scheduleMeshUpdate()
                }
            }
            // Initial rendering settings are pushed before the style loads; the setters below keep
            // them in sync later.
            isMulticolor = colorMode == "multicolor"
            opacity = opacityValue
            lineWidthPx = physicalLineWidth()
            density = resources.displayMetrics.density
        }

        mapView.mapboxMap.apply {
            // A style load destroys all runtime layers and sources. They are rebuilt here from
            // stored state: 3D layer first, then terrain, 2D raster, highlight and selection
            // point. Each overlay goes just below the location indicator, so later ones end up
            // above earlier ones.
            subscribeStyleLoaded {
                invalidateGpuReadiness()
                addCustomLayerIfNeeded()
                applyTerrainStyle()
                // style 重新加载后所有图层与 LocationComponent 都会被销毁，需要按当前用户设置重建。
                applyHeatmap2DLayer()
                applyHighlightLayer()
                applySelectionPointLayer()
                trackPreview.applyLine()
                trackPreview.applyMarkers()
                // The location component is reconfigured because its puck settings are reset by
                // the style reload.
                if (showsUserLocation) {
                    setShowsUserLocation(true)
                }
                // An immediate tile update plus a scheduled mesh build repopulate the 3D layer
                // that the GPU invalidation above discarded.
                scheduleVisibleTilesUpdate(immediate = true)
                scheduleMeshUpdate()
            }
            // Loading errors are logged and forwarded as onStyleStatus "loadingError" with the
            // error's text.
            subscribeMapLoadingError { error ->
                Log.w("HeatmapStyle", "Map loading error: $error")
                onStyleStatus(mapOf("status" to "loadingError", "message" to error.toString()))
            }
            // Default dark style. setMapStyleJSON can replace it, which triggers the style-loaded
            // callback again.
            loadStyle("mapbox://styles/mapbox/dark-v11")
        }

        // Compass, scale bar and location puck start disabled; setShowsUserLocation turns the puck
        // on.
        mapView.compass.enabled = false
        mapView.scalebar.enabled = false
        mapView.location.enabled = false

        mapView.apply {
            // Touch listener used for three jobs: stopping an orbit on touch-down, tracking
            // whether two or more fingers are down, and feeding the tap detector.
            setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // The flag is evaluated before stopOrbit clears orbitNonce, so the tap that
                    // stopped the orbit is not also treated as a pick.
                    suppressOrbitTap = orbitNonce != null
                    if (suppressOrbitTap) {
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        stopOrbit()
                    }
                }
                // Counts the pointers that remain down after this event. On a second finger's
                // POINTER_DOWN, pointerCount is 2, so the gesture becomes active. On its
                // POINTER_UP, pointerCount is still 2, giving 2 - 1 = 1, so it ends. UP and CANCEL
                // count as 0.
                val activePointerCount = when (event.actionMasked) {
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> 0
                    MotionEvent.ACTION_POINTER_DOWN ->
                        event.pointerCount
                    MotionEvent.ACTION_POINTER_UP ->
                        event.pointerCount - 1
                    else -> event.pointerCount
                }
                val gestureActive = activePointerCount >= 2
                if (gestureActive != isCameraGestureActive) {
                    isCameraGestureActive = gestureActive
                    // A change in the gesture state is emitted at once, bypassing the 16 ms
                    // throttle, so JavaScript sees gesture start and end without delay.
                    emitCameraStateIfNeeded(force = true)
                }
                tapDetector.onTouchEvent(event)
                // Returning false leaves the event to MapView, so pan, zoom and rotate gestures
                // keep working.
                false
            }
        }

        mapView.mapboxMap.apply {
            // Each camera frame invalidates readiness, asks for a throttled tile update and a
            // throttled camera event.
            subscribeCameraChanged(
                CameraChangedCallback {
                    invalidateCameraReadiness()
                    scheduleVisibleTilesUpdate(immediate = false)
                    emitCameraStateIfNeeded()
                },
            )
            // When the map goes idle, the final camera state is forced out even if a trailing emit
            // is pending.
            subscribeMapIdle {
                emitCameraStateIfNeeded(force = true)
            }
        }

        // The lifecycle observer is added only if a LifecycleOwner was found; onDestroy removes
        // it.
        hostLifecycle?.addObserver(lifecycleObserver)

        // 记录 user location 位置，供点击 puck 时判定；onDestroy 时取消注册
        mapView.location
            .addOnIndicatorPositionChangedListener(indicatorPositionChangedListener)
    }

    /**
     * Reads the string resource named mapbox_access_token from the app package. A missing resource
     * (id 0), a lookup failure or a blank value all make require throw IllegalArgumentException
     * with the setup message.
     */
    private fun resolveAccessToken(context: Context): String {
        val id = context.resources.getIdentifier("mapbox_access_token", "string", context.packageName)
        val token = if (id != 0) {
            runCatching { context.getString(id) }.getOrNull()
        } else {
            null
        }
        require(!token.isNullOrBlank()) {
            "缺少 Mapbox access token：请在 .env 中配置 MAPBOX_ACCESS_TOKEN，" +
                "config plugin `with-mapbox-android` 会将其注入为 mapbox_access_token string resource。"
        }
        return token
    }

    /**
     * The 3D heatmap does work only while it is requested visible and the view is attached to a
     * window.
     */
    private val heatmapActive: Boolean
        get() = heatmap3DVisible && attached

    /**
     * Levels at or above TRIM_MEMORY_UI_HIDDEN release all heatmap resources. Levels from
     * RUNNING_MODERATE up to that drop only rebuildable caches and requests, and leave the
     * geometry in layerHost alone. Lower levels do nothing. onLowMemory arrives as
     * RUNNING_CRITICAL (15), which is below UI_HIDDEN (20), so it takes the partial path.
     */
    private fun handleTrimMemory(level: Int) {
        if (!heatmapActive) return
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            releaseHeatmap("trim_memory_background_$level")
            return
        }
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            // 清理可重建的缓存与请求，不清空已上传的几何。
            invalidateGpuReadiness()
            // Bumping generation makes in-flight fetch and mesh callbacks ignore their results.
            // Clearing both viewport inputs forces a fresh plan for the next camera update.
            generation += 1
            requests.keys.toList().forEach { requests.remove(it)?.cancel(true) }
            viewportThrottle.cancel()
            viewportPlanner.cancel()
            lastViewportInput = null
            lastAppliedViewportInput = null
            viewportPlanPending = true
            cameraRevision += 1
            recoveringFromMemoryWarning = true
            // Cached tile bytes are discarded, but the tile list stays, so emitTileStatus
            // afterwards shows zero loaded against the old total.
            tileStore.discardCachedData()
            isUpdatingMesh = false
            pendingMeshUpdate = false
            meshUpdateScheduled = false
            layerHost.cancelPendingLoads()
            // Mapbox is also asked to shrink its own caches.
            mapView.mapboxMap.reduceMemoryUse()
            onTileLoadStatus(
                mapOf(
                    "status" to "idle",
                    "loadedCount" to 0,
                    "totalCount" to tileStore.tiles.size,
                    "totalBytes" to 0,
                    "source" to tileSource,
                    "message" to "memory-warning\uff1a\u5df2\u6e05\u7406\u53ef\u91cd\u5efa\u7f13\u5b58\uff0c\u4fdd\u7559\u5f53\u524d 3D \u753b\u9762",
                ),
            )
        }
    }

    /**
     * Does nothing after destroy. Otherwise it marks the view attached (which heatmapActive
     * needs), registers memory callbacks, starts the map, and requests tiles for the current
     * camera.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (destroyed) return
        attached = true
        // A registration failure is ignored, and the view still attaches.
        try {
            context.applicationContext.registerComponentCallbacks(componentCallbacks)
        } catch (e: Exception) {
        }
        mapView.onStart()
        requestRender()
        scheduleVisibleTilesUpdate(immediate = true)
    }

    /**
     * attached is cleared first so that heatmapActive is already false while the orbit stops and
     * callbacks are unregistered. After destroy nothing else runs; otherwise the map stops, any
     * trailing camera emit is dropped, and all heatmap resources are released.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        stopOrbit()
        try {
            context.applicationContext.unregisterComponentCallbacks(componentCallbacks)
        } catch (e: Exception) {
        }
        if (destroyed) return
        mapView.onStop()
        trailingCameraRunnable?.let(mainHandler::removeCallbacks)
        trailingCameraRunnable = null
        releaseHeatmap()
    }

    /**
     * Becoming visible while attached restarts the map and requests tiles. Any other visibility
     * stops the map. Neither case runs after destroy.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (destroyed) return
        if (visibility == View.VISIBLE && attached) {
            mapView.onStart()
            requestRender()
            scheduleVisibleTilesUpdate(immediate = true)
        } else if (visibility != View.VISIBLE) {
            mapView.onStop()
        }
    }

    /**
     * A real size change clears the presentation and disallows keeping the old frame, because the
     * old frame was projected for other dimensions. Tiles are then planned for the new viewport.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w == oldw && h == oldh) return
        clearPresentationSession()
        invalidateCameraReadiness(allowCameraRetention = false)
        scheduleVisibleTilesUpdate(immediate = true)
    }

    private fun debugLog(message: String) {
        Log.i("HeatmapView", message)
    }

    /**
     * Line width in points times display density, at least 0.5 px. For example, 1.0 pt at density
     * 2.75 gives 2.75 px, and 0.1 pt at density 2 gives 0.2 px, which is raised to 0.5 px.
     */
    private fun physicalLineWidth(): Float {
        val density = resources.displayMetrics.density
        return (lineWidthPt * density).coerceAtLeast(0.5f)
    }

    /**
     * Any change resets readiness and reapplies 2D opacity. Turning the layer on forces a new
     * plan; turning it off releases every 3D resource.
     */
    fun setHeatmap3DVisible(visible: Boolean) {
        if (visible == heatmap3DVisible) return
        heatmap3DVisible = visible
        setViewportReady(false)
        applyEffectiveHeatmap2DOpacity()
        if (visible) {
            viewportPlanPending = true
            scheduleVisibleTilesUpdate(immediate = true)
        } else {
            releaseHeatmap()
        }
    }

    /**
     * When the heatmap is inactive, leftover tiles or a scheduled build are released instead.
     * Immediate updates run now. Others go through viewportThrottle and are then posted to the
     * main thread.
     */
    private fun scheduleVisibleTilesUpdate(immediate: Boolean) {
        if (!heatmapActive) {
            if (tileStore.tiles.isNotEmpty() || meshUpdateScheduled) {
                releaseHeatmap()
            }
            return
        }
        if (immediate) {
            updateVisibleTilesForCurrentCamera()
        } else {
            viewportThrottle.schedule {
                mainHandler.post { updateVisibleTilesForCurrentCamera() }
            }
        }
    }

    /**
     * Validates the camera and size, then handles a terrain sampling-zoom change. It submits a new
     * viewport plan only when the camera input differs from both the applied and the submitted
     * input. Finally it updates layerHost's reference point. A zero-sized view releases
     * everything.
     */
    fun updateVisibleTilesForCurrentCamera() {
        if (!heatmapActive || width <= 0 || height <= 0) {
            releaseHeatmap()
            return
        }
        val camera = mapView.mapboxMap.cameraState
        // Below 3D zoom the tile set is kept, but retention is dropped and readiness goes false.
        if (!HeatmapViewport.supports3D(camera.zoom)) {
            retainCameraFrame = false
            setViewportReady(false)
            return
        }
        // The debounce below makes rapid zooming across sampling levels rebuild once, 400 ms after
        // the last change.
        if (terrainEnabled && HeatmapTerrain.samplingZoom(camera.zoom) != terrainZoom) {
            if (!hasRetainedCameraFrame()) setViewportReady(false)
            val token = ++terrainRebuildToken
            mainHandler.postDelayed({
                if (token == terrainRebuildToken && terrainEnabled) updateMeshFromTileCache()
            }, 400)
        }
        // currentHeatmapViewportInput can still return null here, for example when the camera
        // center cannot be projected.
        val input = currentHeatmapViewportInput() ?: return
        val needsCameraTiles = !uploadedMeshCovers(input)
        if (needsCameraTiles && !hasRetainedCameraFrame()) setViewportReady(false)
        // The camera is back on the input whose plan is already applied, so no new plan is needed;
        // readiness is simply rechecked.
        if (input == lastAppliedViewportInput) {
            viewportPlanPending = false
            refreshViewportReadiness()
        } else if (input != lastViewportInput) {
            lastViewportInput = input
            viewportPlanPending = !uploadedMeshCovers(input)
            val planningRevision = cameraRevision
            // The plan is computed off the main thread and applied only if no camera change
            // happened meanwhile. If one did, and this is still the latest submitted input, the
            // submission is forgotten and a throttled update re-plans for the newer camera.
            viewportPlanner.submit(input) { plan ->
                mainHandler.post {
                    if (cameraRevision == planningRevision) {
                        lastAppliedViewportInput = input
                        applyViewport(plan)
                    } else if (lastViewportInput == input) {
                        lastViewportInput = null
                        viewportPlanner.cancel()
                        scheduleVisibleTilesUpdate(immediate = false)
                    }
                }
            }
        }
        // The reference point pairs the camera center's relative mercator position with its screen
        // pixel. Projection failures are ignored, and the previous reference stays.
        runCatching {
            val centerCoordinate = camera.center
            val center = HeatmapProjection.relativeMercator(centerCoordinate.longitude(), centerCoordinate.latitude())
            val pixel = mapView.mapboxMap.pixelForCoordinate(centerCoordinate)
            layerHost.setReferencePoint(center.first, center.second, pixel.x.toFloat(), pixel.y.toFloat())
        }
    }

    /**
     * Stores the plan in the tile store and refills cache gaps from the uploaded mesh. It cancels
     * fetches for tiles no longer needed, schedules a mesh build when the set changed, and then
     * starts loading. Nothing happens when the heatmap became inactive after the plan was
     * submitted.
     */
    private fun applyViewport(plan: HeatmapViewportPlan) {
        if (!heatmapActive) return
        viewportPlanPending = false
        viewportCoverageComplete = plan.coverageComplete && plan.keys.isNotEmpty()
        val changed = tileStore.update(plan)
        val current = requiredMeshSnapshot(mapView.mapboxMap.cameraState.zoom)
        // If the accepted frame still fits, bytes already on the GPU are put back into the cache,
        // so those tiles are not fetched again.
        if (HeatmapViewportReadiness.isCompatible(acceptedSnapshot, current)) {
            tileStore.tiles.forEach { tile ->
                if (tile.key !in tileStore.cache) {
                    uploadedMeshTiles[tile.key]?.let { tileStore.insert(it, tile.key) }
                }
            }
        }
        refreshViewportReadiness()
        if (plan.tiles.size != lastLoggedPlanSize) {
            lastLoggedPlanSize = plan.tiles.size
            debugLog("viewport plan: ${plan.tiles.size} tiles, changed=$changed, source=$tileSource")
        }
        // A changed tile set drops readiness unless the old frame may be kept. Fetches for tiles
        // outside the new set are cancelled with interruption.
        if (changed) {
            if (!hasRetainedCameraFrame()) setViewportReady(false)
            val requiredKeys = tileStore.keys
            requests.keys.toList().forEach { key ->
                if (key !in requiredKeys) requests.remove(key)?.cancel(true)
            }
            scheduleMeshUpdate()
        }
        // 瓦片集合未变但已齐全且尚无已上传网格时，补一次网格构建。
        else if (!changed && tileStore.isComplete && uploadedSnapshot == null) {
            scheduleMeshUpdate()
        }

        // Remote sources are pumped on every plan, because a plan can free request slots even
        // without changing. The local file is re-read only when the set changed.
        if (tileSource == "remote") {
            pumpRequests()
        } else if (changed) {
            loadLocalTiles()
        }
    }

    /**
     * On becoming ready, the uploaded snapshot becomes the accepted one, and the first ready
     * camera is recorded. Opacity is reapplied only on an actual change. The JavaScript event is
     * sent only with a non-empty scope and when the (scope, ready) pair differs from the last one
     * sent.
     */
    private fun setViewportReady(ready: Boolean) {
        val readinessChanged = viewportReady != ready
        viewportReady = ready
        if (ready) acceptedSnapshot = uploadedSnapshot
        if (ready && lastReadinessCamera == null) lastReadinessCamera = currentHeatmapViewportInput()
        if (readinessChanged) applyHeatmapPresentation()
        val readiness = heatmapReadinessScope to ready
        if (heatmapReadinessScope.isNotEmpty() && readiness != emittedReadiness) {
            emittedReadiness = readiness
            onHeatmapViewportReady(mapOf("ready" to ready, "scope" to heatmapReadinessScope))
        }
    }

    /**
     * cameraRevision is bumped even while inactive, so that any plan still being computed is
     * discarded. With the heatmap active, it decides whether the old frame may be kept for the new
     * camera. Readiness is then forced on when retained, or off when a plan is needed and nothing
     * is retained.
     */
    private fun invalidateCameraReadiness(allowCameraRetention: Boolean = true) {
        cameraRevision += 1
        if (!heatmapActive) return
        val input = currentHeatmapViewportInput()
        // Zoomed out of 3D range: the whole presentation session is reset rather than kept.
        if (input == null && !HeatmapViewport.supports3D(mapView.mapboxMap.cameraState.zoom)) {
            clearPresentationSession()
            viewportPlanPending = true
            return
        }
        val snapshot = requiredMeshSnapshot(input?.zoom ?: mapView.mapboxMap.cameraState.zoom)
        retainCameraFrame = allowCameraRetention && HeatmapViewportReadiness.retainForCamera(
            uploadedSnapshot,
            snapshot,
            lastReadinessCamera,
            input,
            viewportReady,
            retainCameraFrame,
            HeatmapViewportReadiness.isCompatible(acceptedSnapshot, snapshot),
        )
        lastReadinessCamera = input
        // A null input counts as pending, because there is no plan that could cover it.
        viewportPlanPending = input == null || !uploadedMeshCovers(input)
        if (viewportPlanPending && !retainCameraFrame) setViewportReady(false)
        else if (retainCameraFrame) setViewportReady(true)
    }

    // 当前相机对应的视口输入；视图未布局或缩放级别不支持 3D 时为 null。
    private fun currentHeatmapViewportInput(): HeatmapViewportInput? {
        // Returns null when the heatmap is inactive, the view has no size, or the zoom is outside
        // 3D range. Otherwise the view size is given in density-independent units, with a
        // projector from those units to lon/lat.
        if (!heatmapActive || width <= 0 || height <= 0) return null
        val camera = mapView.mapboxMap.cameraState
        if (!HeatmapViewport.supports3D(camera.zoom)) return null
        val density = resources.displayMetrics.density
        return HeatmapViewport.cameraInput(
            camera.zoom,
            camera.center.longitude(),
            camera.center.latitude(),
            camera.pitch,
            width / density.toDouble(),
            height / density.toDouble(),
            camera.bearing,
        ) { x, y ->
            runCatching {
                // The planner works in dp, so coordinates are scaled back to physical pixels
                // before the map unprojects them; failures give null.
                val coordinate = mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(x * density, y * density))
                coordinate.longitude() to coordinate.latitude()
            }.getOrNull()
        }
    }

    /**
     * Describes the mesh the current state needs. With terrain off the sampling zoom is fixed at
     * 0, so zoom changes alone never make an upload stale.
     */
    private fun requiredMeshSnapshot(zoom: Double): HeatmapMeshSnapshot {
        return HeatmapMeshSnapshot(
            generation,
            heatmapReadinessScope,
            tileStore.keys,
            meshConfigurationRevision,
            if (terrainEnabled) HeatmapTerrain.samplingZoom(zoom) else 0,
            gpuResourceRevision,
        )
    }

    /**
     * Coverage is trusted only for the exact camera whose plan was applied; any other input counts
     * as uncovered, even when its tiles match.
     */
    private fun uploadedMeshCovers(input: HeatmapViewportInput): Boolean {
        return input == lastAppliedViewportInput && HeatmapViewportReadiness.coversCamera(
            uploadedSnapshot,
            requiredMeshSnapshot(input.zoom),
            input,
            tileStore.isComplete,
        )
    }

    /**
     * Old GPU uploads no longer match any snapshot after this bump; the session is cleared as
     * well.
     */
    private fun invalidateGpuReadiness() {
        gpuResourceRevision += 1
        clearPresentationSession()
    }

    /**
     * Pending builds are forgotten, so confirmations that arrive later are rejected in
     * onMeshUploaded.
     */
    private fun clearPresentationSession() {
        presentationRevision += 1
        readinessBuilds.clear()
        clearUploadedPresentation()
    }

    /**
     * Also sets readiness false, which fades the 3D layer out and brings the 2D fallback back.
     */
    private fun clearUploadedPresentation() {
        retainCameraFrame = false
        lastReadinessCamera = null
        uploadedSnapshot = null
        acceptedSnapshot = null
        uploadedMeshTiles = emptyMap()
        setViewportReady(false)
    }

    /**
     * Ready when the kept frame is still valid, or when the applied plan's camera is covered and
     * HeatmapViewportReadiness.isReady accepts the uploaded snapshot against the required one and
     * the tile store's completeness.
     */
    private fun refreshViewportReadiness() {
        val input = currentHeatmapViewportInput()
        val cameraCovered = input != null && uploadedMeshCovers(input)
        val snapshot = requiredMeshSnapshot(input?.zoom ?: mapView.mapboxMap.cameraState.zoom)
        val ready = hasRetainedCameraFrame(input) || cameraCovered && HeatmapViewportReadiness.isReady(
            uploadedSnapshot,
            snapshot,
            heatmapActive,
            viewportPlanPending && !cameraCovered,
            tileStore.isComplete,
        )
        setViewportReady(ready)
    }

    /**
     * The old frame counts only while retention is on, the heatmap is active, there is a camera
     * input, and both the uploaded and the accepted snapshots are compatible with what that zoom
     * needs.
     */
    private fun hasRetainedCameraFrame(
        input: HeatmapViewportInput? = currentHeatmapViewportInput(),
    ): Boolean {
        return retainCameraFrame && heatmapActive && input != null &&
            HeatmapViewportReadiness.isCompatible(uploadedSnapshot, requiredMeshSnapshot(input.zoom)) &&
            HeatmapViewportReadiness.isCompatible(acceptedSnapshot, requiredMeshSnapshot(input.zoom))
    }

    /**
     * Keeps the newest 33 revisions at most. After registering revision 40, keys below 8 are
     * dropped.
     */
    private fun registerReadinessBuild(revision: Long, build: HeatmapMeshBuild) {
        readinessBuilds[revision] = build
        // 相机可能连续移动；旧验收令牌不得无界增长。保留少量历史，避免延迟的异步 GL 回调无法识别。
        readinessBuilds.keys.removeAll { it < revision - 32L }
    }

    /**
     * The 2D layer acts as the fallback while the scoped 3D view is not ready, and disappears once
     * it is ready. Without a scope, or with 3D off, it shows at its own opacity. When hidden it is
     * always 0.
     */
    private fun effectiveHeatmap2DOpacity(): Double {
        if (!heatmap2DVisible) return 0.0
        return if (heatmap3DVisible && heatmapReadinessScope.isNotEmpty()) {
            if (viewportReady) 0.0 else heatmap2DFallbackOpacity
        } else {
            heatmap2DOpacity
        }
    }

    /**
     * Without a scope, 3D is drawn at opacityValue. With a scope it is 0 until both visible and
     * ready, then the ready override or opacityValue.
     */
    private fun effectiveHeatmap3DOpacity(): Float = when {
        heatmapReadinessScope.isEmpty() -> opacityValue
        !heatmap3DVisible || !viewportReady -> 0f
        else -> heatmap3DReadyOpacity ?: opacityValue
    }

    /**
     * When readiness is lost, 3D is hidden before the 2D fallback is raised. When readiness is
     * gained, 2D is lowered before 3D is shown. A redraw is always requested.
     */
    private fun applyHeatmapPresentation() {
        // 转场中先隐藏尚未加载新网格的相机指定 3D 区域，切断旧 3D 到 2D 兜底的视觉叠加。
        if (!viewportReady) layerHost.opacity = effectiveHeatmap3DOpacity()
        applyEffectiveHeatmap2DOpacity()
        if (viewportReady) layerHost.opacity = effectiveHeatmap3DOpacity()
        requestRender()
    }

    /**
     * Only the opacity property is changed; the layer is not rebuilt. There is no effect before a
     * style exists or while the 2D layer is absent.
     */
    private fun applyEffectiveHeatmap2DOpacity() {
        val style = mapView.mapboxMap.style ?: return
        if (style.styleLayerExists(HEATMAP_2D_LAYER_ID)) {
            style.setStyleLayerProperty(
                HEATMAP_2D_LAYER_ID,
                "raster-opacity",
                Value(effectiveHeatmap2DOpacity()),
            )
        }
    }

    /**
     * Null is treated like an empty scope. A new scope starts a fresh presentation session, and an
     * active heatmap gets a rebuild scheduled.
     */
    fun setHeatmapReadinessScope(scope: String?) {
        val next = scope.orEmpty()
        if (next == heatmapReadinessScope) return
        heatmapReadinessScope = next
        clearPresentationSession()
        applyHeatmapPresentation()
        if (heatmapActive) scheduleMeshUpdate()
    }

    /**
     * Null, NaN and infinite values are ignored; others are clamped to 0–1, so 1.4 becomes 1.0.
     */
    fun setHeatmap2DFallbackOpacity(opacity: Double?) {
        if (opacity == null || !opacity.isFinite()) return
        heatmap2DFallbackOpacity = opacity.coerceIn(0.0, 1.0)
        applyEffectiveHeatmap2DOpacity()
    }

    /**
     * Null or non-finite input resets the override to null, so the ready 3D layer falls back to
     * opacityValue.
     */
    fun setHeatmap3DReadyOpacity(opacity: Float?) {
        heatmap3DReadyOpacity = opacity?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)
        applyHeatmapPresentation()
    }

    /**
     * Fills free request slots with tiles the store still needs, skipping keys already in flight.
     * Nothing runs without query params or for non-remote sources. Each completion frees its slot,
     * stores valid data, maybe schedules a build, emits status and pumps again.
     */
    private fun pumpRequests() {
        if (!heatmapActive || tileSource != "remote" || queryParams.isEmpty()) return
        while (requests.size < MAX_CONCURRENT_REQUESTS) {
            val tile = tileStore.nextRequest(requests.keys) ?: return
            // Requests are always for zoom-14 tiles in the .dlvt format, with the current query
            // string appended as is.
            val url = "$serverUrl/v1/me/heatmap/3d-lines/tiles/14/${tile.x}/${tile.y}.dlvt?$queryParams"
            val requestGeneration = generation
            requests[tile.key] = requestExecutor.submit {
                val data = fetch(url)
                mainHandler.post {
                    requests.remove(tile.key)
                    if (generation != requestGeneration) return@post
                    var mustRebuild = false
                    // The body is accepted only if its header decodes to the same tile key that
                    // was requested; otherwise it is dropped and the tile stays missing.
                    if (data != null && dlvtKey(data) == tile.key) {
                        mustRebuild = tileStore.insert(data, tile.key) &&
                            // 无几何的瓦片只在视口全部到齐时才触发重建。
                            (HeatmapTerrain.hasGeometry(data) || tileStore.isComplete)
                    }
                    if (mustRebuild) scheduleMeshUpdate()
                    emitTileStatus()
                    pumpRequests()
                }
            }
        }
    }

    /**
     * Performs a blocking GET with 15 s connect and read timeouts, adding a bearer header only
     * when a token is set. Non-200 responses, exceptions and bodies that fail the header check all
     * return null. The connection is disconnected in every case.
     */
    private fun fetch(urlString: String): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Accept", "*/*")
                if (authToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $authToken")
                setRequestProperty("Origin", "http://localhost:8888")
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val data = connection.inputStream.readBytes()
            // The body must be at least 32 bytes long and start with the four ASCII characters
            // DLVT.
            if (data.size >= 32 && String(data, 0, 4, Charsets.UTF_8) == "DLVT") data else null
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Status is "success" once the store reports completeness, otherwise "loading". Counts come
     * from the cache and the planned tiles, and the message includes the byte total in KB.
     */
    private fun emitTileStatus() {
        val loaded = tileStore.cache.size
        val total = tileStore.tiles.size
        onTileLoadStatus(
            mapOf(
                "status" to if (tileStore.isComplete) "success" else "loading",
                "loadedCount" to loaded,
                "totalCount" to total,
                "totalBytes" to tileStore.totalBytes,
                "source" to tileSource,
                "message" to "\u5f53\u524d\u89c6\u53e3 $loaded/$total \u5f20\u74e6\u7247\uff08${tileStore.totalBytes / 1024} KB\uff09",
            ),
        )
    }

    /**
     * Reads the single file at localTilePath on the executor. It is kept only if its header key is
     * one of the planned keys. The cache is replaced with that one tile, or with nothing, and
     * applied only if the generation and the key set are unchanged when the result arrives.
     */
    private fun loadLocalTiles() {
        val keys = tileStore.keys
        val path = localTilePath
        if (keys.isEmpty() || path == null) return
        val requestGeneration = generation
        requestExecutor.submit {
            val tiles = mutableMapOf<String, ByteArray>()
            File(path).takeIf { it.exists() }?.readBytes()?.let { data ->
                if (data.size >= 32) {
                    dlvtKey(data)?.takeIf(keys::contains)?.let { tiles[it] = data }
                }
            }
            mainHandler.post {
                if (generation == requestGeneration && tileStore.keys == keys) {
                    tileStore.replaceCache(tiles)
                    scheduleMeshUpdate()
                    emitTileStatus()
                }
            }
        }
    }

    /**
     * Returns null for anything that dlvtTile rejects, including non-zoom-14 tiles.
     */
    private fun dlvtKey(bytes: ByteArray): String? = dlvtTile(bytes)?.key
    /**
     * A second call while one is scheduled is a no-op, so bursts of tile arrivals trigger one
     * build 100 ms after the first call.
     */
    private fun scheduleMeshUpdate() {
        if (meshUpdateScheduled) return
        meshUpdateScheduled = true
        mainHandler.postDelayed({
            meshUpdateScheduled = false
            updateMeshFromTileCache()
        }, 100)
    }

    /**
     * Chooses the tiles to build from the cache and from reusable uploaded tiles. It may wait when
     * a scoped target is incomplete, and skips a build identical to what is uploaded. Without
     * terrain it publishes directly; with terrain it first loads DEM tiles on the executor. Calls
     * made while a build runs only set pendingMeshUpdate.
     */
    private fun updateMeshFromTileCache() {
        if (isUpdatingMesh) {
            pendingMeshUpdate = true
            return
        }
        if (!heatmapActive) return
        val samplingZoom = HeatmapTerrain.samplingZoom(mapView.mapboxMap.cameraState.zoom)
        val snapshot = requiredMeshSnapshot(mapView.mapboxMap.cameraState.zoom)
        // Uploaded tiles are reused only when both the accepted and the uploaded snapshots fit the
        // current requirement.
        val targetCompatible = HeatmapViewportReadiness.isCompatible(acceptedSnapshot, snapshot) &&
            HeatmapViewportReadiness.isCompatible(uploadedSnapshot, snapshot)
        val meshTiles = HeatmapViewportReadiness.selectTiles(
            tileStore.tiles,
            tileStore.cache,
            if (targetCompatible) uploadedMeshTiles else emptyMap(),
        )
        if (meshTiles.isEmpty()) return
        // Complete means every planned key has bytes. An empty plan never counts as complete.
        val completeTarget = tileStore.keys.isNotEmpty() && meshTiles.keys.containsAll(tileStore.keys)
        // 有 readiness scope 且无可继承的画面时，等目标瓦片集合完整且视口规划完成后再构建。
        if (!targetCompatible && heatmapReadinessScope.isNotEmpty() &&
            !(completeTarget && !viewportPlanPending)
        ) {
            return
        }
        val requestSnapshot = snapshot.copy(keys = meshTiles.keys.toSet())
        // The exact same tiles are already on the GPU for the same requirement, so no upload is
        // needed.
        if (uploadedSnapshot == requestSnapshot && uploadedMeshTiles == meshTiles) return
        isUpdatingMesh = true
        pendingMeshUpdate = false
        val requestGeneration = generation
        // Each build gets a new revision, which onMeshUploaded uses to find the matching
        // HeatmapMeshBuild.
        val buildRevision = ++meshBuildRevision
        // inheritsPresentation records that this build continues a frame that is still valid.
        // onMeshUploaded uses it, together with completeTarget, to decide acceptance.
        val build = HeatmapMeshBuild(
            snapshot = requestSnapshot,
            tiles = meshTiles,
            completeTarget = completeTarget,
            inheritsPresentation = targetCompatible,
            presentationRevision = presentationRevision,
        )

        val tiles = meshTiles.values.toList()
        // Without terrain, the CPU side is always ready; terrainZoom is still updated so the
        // debounce check sees the current level.
        if (!terrainEnabled) {
            terrainZoom = samplingZoom
            publishMesh(build, requestSnapshot, requestGeneration, buildRevision, tiles, emptyList(), emptyList(), true)
            return
        }
        // DEM keys are derived only from tiles that contain geometry, at the current sampling
        // zoom.
        val geometries = tiles.filter { HeatmapTerrain.hasGeometry(it) }
        val keys = demKeysFor(geometries, samplingZoom)
        requestExecutor.submit {
            val loaded = terrainLoader.load(keys)
            mainHandler.post {
                // Any change during the DEM load (release, deactivation, terrain off, session
                // reset, settings change or scope change) abandons this build. finishMeshUpdate
                // then clears the busy flag unless the generation moved.
                if (generation != requestGeneration || !heatmapActive || !terrainEnabled ||
                    build.presentationRevision != presentationRevision ||
                    meshConfigurationRevision != requestSnapshot.configurationRevision ||
                    heatmapReadinessScope != requestSnapshot.scope
                ) {
                    finishMeshUpdate(false, requestGeneration)
                    return@post
                }
                val loadedKeys = keys.filter { it in loaded }
                val selectedTerrain = loadedKeys.map { loaded.getValue(it) }
                onTerrainStatus(
                    mapOf(
                        "status" to "loading",
                        "enabled" to true,
                        "demZoom" to samplingZoom,
                        "tileCount" to loadedKeys.size,
                        "message" to "\u6b63\u5728\u53e0\u52a0\u5730\u5f62\u2026",
                    ),
                )
                terrainZoom = samplingZoom
                // Terrain counts as resolved only if every key loaded and each DEM has exactly
                // TILE_PIXELS × TILE_PIXELS samples. Otherwise publishMesh drops the build.
                val terrainResolved = loadedKeys.size == keys.size &&
                    loadedKeys.all { loaded.getValue(it).size == HeatmapTerrain.TILE_PIXELS * HeatmapTerrain.TILE_PIXELS }
                publishMesh(build, requestSnapshot, requestGeneration, buildRevision, tiles, loadedKeys, selectedTerrain, terrainResolved) { ready ->
                    onTerrainStatus(
                        mapOf(
                            "status" to if (ready) "ready" else "error",
                            "enabled" to true,
                            "demZoom" to samplingZoom,
                            "tileCount" to loadedKeys.size,
                            "message" to if (ready) "\u8f68\u8ff9\u9ad8\u7a0b\u5df2\u53e0\u52a0 \u00b7 ${loadedKeys.size} \u5f20\u9ad8\u7a0b\u74e6\u7247" else "\u8f68\u8ff9\u5730\u5f62\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5",
                        ),
                    )
                }
            }
        }
    }

    /**
     * The final gate before the GPU. It rejects builds whose CPU data was not ready, whose session
     * has been reset, or whose resources no longer match the current zoom. Accepted builds are
     * registered under their revision and handed to layerHost for an asynchronous upload.
     */
    private fun publishMesh(
        build: HeatmapMeshBuild,
        snapshot: HeatmapMeshSnapshot,
        meshGeneration: Long,
        buildRevision: Long,
        tiles: List<ByteArray>,
        keys: List<String>,
        terrain: List<FloatArray>,
        cpuReady: Boolean,
        onReady: ((Boolean) -> Unit)? = null,
    ) {
        if (!cpuReady || build.presentationRevision != presentationRevision ||
            !HeatmapViewportReadiness.isSameResources(
                snapshot,
                requiredMeshSnapshot(mapView.mapboxMap.cameraState.zoom),
            )
        ) {
            finishMeshUpdate(false, meshGeneration)
            return
        }
        // Registration comes before loadTilesAsync, so the onMeshUploaded confirmation can always
        // find its build.
        registerReadinessBuild(buildRevision, build)
        layerHost.loadTilesAsync(tiles, keys, terrain, buildRevision, true) { ready ->
            onMeshLoaded(buildRevision, onReady, meshGeneration, ready)
        }
    }

    /** The end of a mesh load that publishMesh started. */
    internal fun onMeshLoaded(buildRevision: Long, onReady: ((Boolean) -> Any?)?, meshGeneration: Long, ready: Boolean) {
        // GPU 上传失败时不推进 acceptedSnapshot/uploadedSnapshot。
        if (!ready) mainHandler.post { readinessBuilds.remove(buildRevision) }
        // finishMeshUpdate posts to the main thread and checks the generation, so it can be called
        // from the layerHost callback directly.
        finishMeshUpdate(ready, meshGeneration)
        // onReady runs on whichever thread layerHost calls back on; here it only sends the terrain
        // status event.
        onReady?.invoke(ready)
    }

    private fun demKeysFor(tiles: List<ByteArray>, zoom: Int) = HeatmapTerrain.keys(tiles.mapNotNull(::dlvtTile), zoom)
    /**
     * Header layout: magic at bytes 0–3, then little-endian 32-bit words at offsets 16, 20 and 24.
     * Only zoom 14 is accepted; any other zoom gives null.
     */
    private fun dlvtTile(bytes: ByteArray): HeatmapTile? {
        if (bytes.size < 32 || String(bytes, 0, 4, Charsets.UTF_8) != "DLVT") return null
        val zoom = bytes.u32(16)
        val x = bytes.u32(20)
        val y = bytes.u32(24)
        return if (zoom == 14) HeatmapTile(x, y) else null
    }

    /**
     * Little-endian read of four bytes. For example, bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513.
     */
    private fun ByteArray.u32(offset: Int): Int = (0 until 4).fold(0) { value, index ->
        value or ((this[offset + index].toInt() and 0xff) shl (index * 8))
    }

    /**
     * Results from an older generation are ignored entirely; releaseHeatmap has already reset the
     * busy flags for them. A success ends memory-warning recovery, redraws and reports status. A
     * queued request then rebuilds at once instead of waiting 100 ms.
     */
    private fun finishMeshUpdate(success: Boolean, meshGeneration: Long) {
        mainHandler.post {
            if (generation != meshGeneration) return@post
            isUpdatingMesh = false
            if (success) {
                recoveringFromMemoryWarning = false
                requestRender()
                emitTileStatus()
            }
            if (pendingMeshUpdate) updateMeshFromTileCache()
        }
    }

    /**
     * Taps are tried in priority order. A tap near the puck dismisses user location, preview mode
     * reports only a distance, and otherwise the 3D pick result is reported with the tap
     * coordinate and camera. Each tap produces at most one event.
     */
    internal fun handleMapTap(x: Float, y: Float) {
        Log.i("HeatmapPick", "tap at view (%.0f, %.0f)".format(x, y))
        // 点到 user location puck 时不派发 pick 事件，而是直接关闭 user location。
        if (showsUserLocation) {
            lastUserCoordinate?.let { userPt ->
                val screenPt = mapView.mapboxMap.pixelForCoordinate(userPt)
                val density = resources.displayMetrics.density
                val dx = x - screenPt.x
                val dy = y - screenPt.y
                // The radius is 32 dp; at density 3 a tap within 96 px of the puck counts.
                val thresholdPx = 32f * density
                if (hypot(dx, dy) <= thresholdPx) {
                    setShowsUserLocation(false)
                    onUserLocationDismiss(mapOf<String, Any>())
                    return
                }
            }
        }
        // 预览模式：只回传到预览轨迹的最近距离
        if (trackPreview.isActive) {
            // No event is sent when pickDistance returns null, but the tap is still consumed.
            trackPreview.pickDistance(x.toDouble(), y.toDouble())?.let { distance ->
                onPreviewTrackPick(mapOf("distance" to distance))
            }
            return
        }
        val coordinate = mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(x.toDouble(), y.toDouble()))
        // 3D 图层几乎不可见时不做 3D 拾取。
        val use3DPick = heatmap3DVisible && effectiveHeatmap3DOpacity() > 0.05f
        // With 3D faded below 5% opacity, a tap yields a plain miss without activityIds.
        val pickPayload = if (use3DPick) layerHost.pickActivity(x, y) else null
        val payload = pickPayload
            ?.toMutableMap()
            ?: mutableMapOf<String, Any>("hit" to false).also {
                // An empty activityIds list is added only when a 3D pick was attempted and
                // returned nothing.
                if (use3DPick) it["activityIds"] = emptyList<String>()
            }

        payload["lon"] = coordinate.longitude()
        payload["lat"] = coordinate.latitude()

        // 附带当前相机状态。
        val camera = mapView.mapboxMap.cameraState
        payload["zoom"] = camera.zoom
        payload["camera"] = mapOf(
            "latitude" to camera.center.latitude(),
            "longitude" to camera.center.longitude(),
            "zoom" to camera.zoom,
            "bearing" to camera.bearing,
            "pitch" to camera.pitch,
        )
        onActivityPick(payload)
    }

    /**
     * The opacity is stored even before a style exists, and applied to both fill and stroke of the
     * existing layer.
     */
    fun setSelectionPointOpacity(value: Double) {
        selectionPointOpacity = value
        val style = mapView.mapboxMap.style ?: return
        if (style.styleLayerExists(selectionPointLayerId)) {
            style.setStyleLayerProperty(selectionPointLayerId, "circle-opacity", Value(value))
            style.setStyleLayerProperty(selectionPointLayerId, "circle-stroke-opacity", Value(value))
        }
    }
    /**
     * An empty string is treated like null (no marker). An unchanged value skips the rebuild.
     */
    fun setSelectionPointGeoJSON(json: String?) {
        val normalized = json?.takeIf { it.isNotEmpty() }
        if (normalized == selectionPointGeoJSON) return
        selectionPointGeoJSON = normalized
        applySelectionPointLayer()
    }
    /**
     * Always removes the old layer and source first, so the call can be repeated after any change
     * or style reload. Adding fails are logged and leave no marker.
     */
    private fun applySelectionPointLayer() {
        val style = mapView.mapboxMap.style ?: return
        if (style.styleLayerExists(selectionPointLayerId)) style.removeStyleLayer(selectionPointLayerId)
        if (style.styleSourceExists(selectionPointSourceId)) style.removeStyleSource(selectionPointSourceId)
        val geoJson = selectionPointGeoJSON?.takeIf { it.isNotEmpty() } ?: return
        try {
            style.addSource(geoJsonSource(selectionPointSourceId) { data(geoJson) })
            // Added last, it sits directly below the location indicator, above the highlight and
            // heatmap layers added before it.
            style.addOverlayBelowLocation(
                circleLayer(selectionPointLayerId, selectionPointSourceId) {
                    circleColor("#ffffff")
                    circleRadius(6.0)
                    circleStrokeColor("#00ffff")
                    circleStrokeWidth(2.0)
                    circleOpacity(selectionPointOpacity)
                    circleStrokeOpacity(selectionPointOpacity)
                },
            )
        } catch (e: Exception) {
            Log.w("HeatmapStyle", "Selection point failed: ${e.message}")
        }
    }

    /**
     * Preview state lives in trackPreview; this only skips unchanged values before reapplying.
     */
    fun setPreviewTrackGeoJSON(json: String?) {
        if (json == trackPreview.lineJSON) return
        trackPreview.lineJSON = json
        trackPreview.applyLine()
    }

    fun setPreviewTrackGradientJSON(json: String?) {
        if (json == trackPreview.gradientJSON) return
        trackPreview.gradientJSON = json
        trackPreview.applyGradient()
    }

    fun setPreviewMarkersGeoJSON(json: String?) {
        if (json == trackPreview.markersJSON) return
        trackPreview.markersJSON = json
        trackPreview.applyMarkers()
    }

    /**
     * Stored without comparison; the coordinates are used for tap distance only, not for drawing.
     */
    fun setPreviewPickCoordinates(coordinates: List<List<Double>>) {
        trackPreview.coordinates = coordinates
    }

    /**
     * The selection point is rebuilt after the highlight so it stays above the freshly re-added
     * line.
     */
    fun setHighlightGeoJSON(json: String?) {
        if (json == highlightGeoJSON) return
        highlightGeoJSON = json
        applyHighlightLayer()
        applySelectionPointLayer()
    }

    /**
     * Applied to the existing layer without rebuilding; the zero-length transition set at creation
     * makes the change immediate.
     */
    fun setHighlightOpacity(value: Double) {
        highlightOpacity = value
        val style = mapView.mapboxMap.style ?: return
        if (style.styleLayerExists(highlightLayerId)) {
            style.setStyleLayerProperty(highlightLayerId, "line-opacity", Value(value))
        }
    }

    /**
     * Same remove-then-add pattern as the selection point; unlike it, an empty string is passed on
     * as GeoJSON rather than treated as none.
     */
    private fun applyHighlightLayer() {
        val style = mapView.mapboxMap.style ?: return
        if (style.styleLayerExists(highlightLayerId)) style.removeStyleLayer(highlightLayerId)
        if (style.styleSourceExists(highlightSourceId)) style.removeStyleSource(highlightSourceId)
        val geoJson = highlightGeoJSON ?: return
        try {
            style.addSource(geoJsonSource(highlightSourceId) { data(geoJson) })
            // opacity 变化不做过渡动画，立即生效。
            style.addOverlayBelowLocation(
                lineLayer(highlightLayerId, highlightSourceId) {
                    lineColor("#00ffff")
                    lineWidth(2.0)
                    lineOpacity(highlightOpacity)
                    lineOpacityTransition { duration(0L) }
                },
            )
        } catch (e: Exception) {
            Log.w("HeatmapStyle", "高亮轨迹加载失败: ${e.message}")
        }
    }

    /**
     * The highlighted activity is drawn by layerHost, so a redraw is requested after it changes.
     */
    fun setHighlightedActivityId(activityId: String?) {
        if (activityId == highlightedActivityId) return
        highlightedActivityId = activityId
        layerHost.setHighlightedActivity(activityId)
        requestRender()
    }

    /**
     * Puck settings are set only when showing; hiding just disables the component and leaves them
     * as they were.
     */
    fun setShowsUserLocation(shows: Boolean) {
        showsUserLocation = shows
        mapView.location.updateSettings {
            enabled = shows
            if (shows) {
                // 使用自定义 puck
                locationPuck = LocationPuckAssets.getPuck(context)
                puckBearing = PuckBearing.HEADING
                puckBearingEnabled = true
                pulsingEnabled = false
            }
        }
    }

    /**
     * Queues an empty event with the render flag set, which makes the map draw a new frame without
     * changing any state.
     */
    private fun requestRender() {
        mapView.queueEvent(Runnable { }, true)
    }

    /**
     * Drops all 3D state: readiness, plans, requests, cached tiles, pending builds and GPU
     * geometry. Bumping generation and cameraRevision makes every in-flight callback ignore its
     * result. JavaScript gets zero metrics and an idle status whose message includes the reason,
     * zoom and visibility.
     */
    private fun releaseHeatmap(reason: String = "default") {
        invalidateGpuReadiness()
        viewportPlanPending = true
        viewportCoverageComplete = false
        cameraRevision += 1
        lastViewportInput = null
        lastAppliedViewportInput = null
        generation += 1
        requests.keys.toList().forEach { requests.remove(it)?.cancel(true) }
        recoveringFromMemoryWarning = false
        tileStore.clear()
        viewportThrottle.cancel()
        viewportPlanner.cancel()
        isUpdatingMesh = false
        pendingMeshUpdate = false
        meshUpdateScheduled = false
        layerHost.clearGeometry()
        onRenderMetrics(mapOf("vertexCount" to 0, "pathCount" to 0))
        onTileLoadStatus(mapOf(
            "status" to "idle",
            "loadedCount" to 0,
            "totalCount" to 0,
            "totalBytes" to 0,
            "source" to tileSource,
            "message" to "3D \u8d44\u6e90\u5df2\u91ca\u653e\uff1breason=$reason\uff0czoom=${mapView.mapboxMap.cameraState.zoom}\uff0cvisible=$heatmap3DVisible\uff0cactive=$heatmapActive",
        ))
    }

    /**
     * Turning terrain off clears the style terrain and removes the DEM source. Turning it on adds
     * the Terrarium raster-dem source if missing and binds terrain with the exaggeration. Failures
     * become an onTerrainStatus "error" event.
     */
    private fun applyTerrainStyle() {
        val style = mapView.mapboxMap.style ?: return
        try {
            if (!terrainEnabled) {
                // 关闭地形：清空 terrain 并移除 DEM source。
                mapView.mapboxMap.setStyleTerrain(Value.nullValue())
                if (style.styleSourceExists(TERRAIN_SOURCE_ID)) style.removeStyleSource(TERRAIN_SOURCE_ID)
            } else {
                if (!style.styleSourceExists(TERRAIN_SOURCE_ID)) {
                    style.addSource(
                        rasterDemSource(TERRAIN_SOURCE_ID) {
                            tiles(listOf(HeatmapTerrain.urlTemplate))
                            tileSize(HeatmapTerrain.TILE_PIXELS.toLong())
                            encoding(Encoding.TERRARIUM)
                            maxzoom(TERRAIN_MAX_SOURCE_ZOOM)
                            attribution("\u00a9 Mapzen, OpenStreetMap, and others")
                        },
                    )
                }
                // Binding again when the source already exists just re-sets terrain, so this path
                // can run on every style load.
                terrain(TERRAIN_SOURCE_ID) { exaggeration(TERRAIN_EXAGGERATION) }
                    .bindTo(mapView.mapboxMap)
            }
        } catch (e: Exception) {
            onTerrainStatus(mapOf(
                "status" to "error",
                "enabled" to terrainEnabled,
                "demZoom" to terrainZoom,
                "tileCount" to 0,
                "message" to "\u5e95\u56fe\u5730\u5f62\u8bbe\u7f6e\u5931\u8d25\uff1a${e.message}",
            ))
        }
    }

    /**
     * Inserts directly below the named layer if it exists, otherwise below the first
     * location-indicator layer, otherwise on top of the stack.
     */
    private fun Style.addOverlayBelowLocation(layer: Layer, below: String? = null) {
        val requested = below?.takeIf { styleLayerExists(it) }
        val anchor = requested ?: styleLayers
            .firstOrNull { it.type == "location-indicator" }
            ?.id
        if (anchor != null) addLayerBelow(layer, anchor) else addLayer(layer)
    }

    /**
     * Adds the 3D custom layer once per style, below the puck. Failures are reported through
     * onTileLoadStatus as "error".
     */
    private fun addCustomLayerIfNeeded() {
        try {
            val style = mapView.mapboxMap.style ?: return
            if (!style.styleLayerExists(CUSTOM_LAYER_ID)) {
                // 3D 自定义层放在 user-location puck 之下
                val customLayer = CustomLayer(CUSTOM_LAYER_ID, layerHost)
                style.addOverlayBelowLocation(customLayer)
                requestRender()
            }
        } catch (error: Exception) {
            onTileLoadStatus(
                mapOf(
                    "status" to "error",
                    "loadedCount" to 0,
                    "totalCount" to 0,
                    "totalBytes" to 0,
                    "source" to tileSource,
                    "message" to "\u81ea\u5b9a\u4e49\u56fe\u5c42\u6302\u8f7d\u5931\u8d25\uff1a${error.message}",
                ),
            )
        }
    }

    /**
     * The flag is combined with the orbit state, so hidden ornaments stay hidden after an orbit
     * ends.
     */
    fun setOrnamentsHidden(hidden: Boolean) {
        ornamentsHidden = hidden
        applyOrnamentVisibility()
    }

    // 外部要求隐藏或环绕进行中时，logo 与 attribution 一起隐藏。
    private fun applyOrnamentVisibility() {
        // Ornaments show only when not hidden by JavaScript and no orbit is running.
        val visible = !ornamentsHidden && orbitNonce == null
        mapView.logo.enabled = visible
        mapView.attribution.enabled = visible
    }

    /**
     * Empty or unchanged JSON is ignored. GPU readiness is invalidated before loading, because the
     * style load will destroy the custom layer; the style-loaded callback rebuilds everything.
     */
    fun setMapStyleJSON(json: String?) {
        if (json.isNullOrEmpty() || json == appliedStyleJSON) return
        appliedStyleJSON = json
        invalidateGpuReadiness()
        onStyleStatus(mapOf("status" to "loading", "message" to "length=${json.length}"))
        mapView.mapboxMap.loadStyleJson(json) {
            Log.i("HeatmapStyle", "style \u5df2\u52a0\u8f7d")
            onStyleStatus(mapOf("status" to "loaded", "message" to ""))
        }
    }

    /**
     * Null is passed on as an empty list.
     */
    fun setTianDiTuKeys(keys: List<String>?) {
        MapNetworkConfig.setTianDiTuKeys(keys ?: emptyList())
    }

    /**
     * Commands are deduplicated by integer nonce. Any command other than stopOrbit first stops a
     * running orbit, and a missing type or required field ends the command silently.
     */
    fun setCameraCommand(command: Map<String, Any?>?) {
        if (command == null) return
        val nonce = (command["nonce"] as? Number)?.toInt() ?: return
        if (nonce == lastCameraCommandNonce) return
        lastCameraCommandNonce = nonce
        val type = command["type"] as? String ?: return
        val camera = mapView.mapboxMap.cameraState
        if (type != "stopOrbit") stopOrbit()

        when (type) {
            // ensure3D / resetBearing：中心点不变的 easeTo。
            "ensure3D" -> {
                // Only raises zoom and pitch, never lowers them. At zoom 12 with minZoom 10 the
                // zoom stays 12; a pitch of 30 becomes the default 55.
                mapView.mapboxMap.easeTo(
                    CameraOptions.Builder()
                        .zoom(max(camera.zoom, (command["minZoom"] as? Number)?.toDouble() ?: HeatmapViewport.MINIMUM_ZOOM))
                        .pitch(max(camera.pitch, (command["pitch"] as? Number)?.toDouble() ?: 55.0))
                        .build(),
                    MapAnimationOptions.Builder().duration(ZOOM_ANIMATION_MS).build(),
                )
            }
            "resetBearing" -> {
                mapView.mapboxMap.easeTo(
                    CameraOptions.Builder().bearing(0.0).pitch(0.0).build(),
                    MapAnimationOptions.Builder().duration(ZOOM_ANIMATION_MS).build(),
                )
            }
            "zoomBy" -> {
                val delta = (command["delta"] as? Number)?.toDouble() ?: 0.0
                // The result is clamped to the map range; zoom 21.5 with delta 1 eases to 22.
                val nextZoom = (camera.zoom + delta).coerceIn(MIN_ZOOM, MAX_ZOOM)
                mapView.mapboxMap.easeTo(
                    CameraOptions.Builder().zoom(nextZoom).build(),
                    MapAnimationOptions.Builder().duration(ZOOM_ANIMATION_MS).build(),
                )
            }
            "fitTrack" -> {
                val coordinates = command["coordinates"] as? List<*> ?: return
                val padding = command["padding"] as? Map<*, *> ?: return
                // Entries that are not [lon, lat] number pairs, are non-finite, or have latitude
                // outside ±90 are dropped; longitude is not range-checked.
                val points = coordinates.mapNotNull { item ->
                    val pair = item as? List<*> ?: return@mapNotNull null
                    val longitude = pair.getOrNull(0) as? Number ?: return@mapNotNull null
                    val latitude = pair.getOrNull(1) as? Number ?: return@mapNotNull null
                    val lon = longitude.toDouble()
                    val lat = latitude.toDouble()
                    if (lon.isFinite() && lat.isFinite() && lat in -90.0..90.0) {
                        Point.fromLngLat(lon, lat)
                    } else {
                        null
                    }
                }
                if (points.isEmpty()) return
                val density = resources.displayMetrics.density.toDouble()
                // Padding values are in dp and converted to pixels; 20 at density 3 gives 60 px,
                // and a missing side is 0.
                fun insetOf(key: String) = ((padding[key] as? Number)?.toDouble() ?: 0.0) * density
                // Fits the points under the current bearing and pitch, with the zoom capped at 17.
                val fitted = mapView.mapboxMap.cameraForCoordinates(
                    points,
                    CameraOptions.Builder()
                        .padding(EdgeInsets(0.0, 0.0, 0.0, 0.0))
                        .bearing(camera.bearing)
                        .pitch(camera.pitch)
                        .build(),
                    EdgeInsets(
                        insetOf("top"),
                        insetOf("left"),
                        insetOf("bottom"),
                        insetOf("right"),
                    ),
                    17.0,
                    null,
                )
                // If the fitted zoom is below minZoom, the current center is kept at minZoom
                // instead of moving to the track.
                val fittedWithMinimumZoom = (command["minZoom"] as? Number)?.toDouble()?.let { minimum ->
                    // 适配出的缩放低于 minZoom 时，保持当前中心并使用 minZoom。
                    if ((fitted.zoom ?: camera.zoom) >= minimum) {
                        fitted
                    } else {
                        fitted.toBuilder().zoom(minimum).center(camera.center).build()
                    }
                } ?: fitted
                mapView.mapboxMap.easeTo(
                    fittedWithMinimumZoom,
                    MapAnimationOptions.Builder().duration(600).build(),
                )
            }
            // 飞到指定坐标，未给出的 zoom/bearing/pitch 沿用当前相机。
            "flyTo" -> {
                val latitude = (command["latitude"] as? Number)?.toDouble()
                val longitude = (command["longitude"] as? Number)?.toDouble()
                if (latitude == null || longitude == null) return
                // Missing zoom, bearing or pitch reuse the current camera, so only the center is
                // required.
                val targetZoom = (command["zoom"] as? Number)?.toDouble() ?: camera.zoom
                mapView.mapboxMap.flyTo(
                    CameraOptions.Builder()
                        .center(Point.fromLngLat(longitude, latitude))
                        .zoom(targetZoom)
                        .padding(EdgeInsets(0.0, 0.0, 0.0, 0.0))
                        .bearing((command["bearing"] as? Number)?.toDouble() ?: camera.bearing)
                        .pitch((command["pitch"] as? Number)?.toDouble() ?: camera.pitch)
                        .build(),
                    MapAnimationOptions.Builder().duration(1_000).build(),
                )
            }
            "orbit" -> {
                // 通过 ValueAnimator 维护 bearing 增量，stopOrbit 用 cancelAllAnimators 干净停止并回传状态
                val latitude = (command["latitude"] as? Number)?.toDouble() ?: return
                // Nonce is re-read as Long for the orbit; a missing center or nonce ends the
                // command before any orbit state is set.
                val longitude = (command["longitude"] as? Number)?.toDouble() ?: return
                val nonce = (command["nonce"] as? Number)?.toLong() ?: return
                orbitNonce = nonce
                orbitProgress = 0.0
                applyOrnamentVisibility()
                // Moves to the target and tilts to at least 55° over 800 ms, while the animator
                // below waits out the same delay.
                mapView.mapboxMap.easeTo(
                    CameraOptions.Builder()
                        .center(Point.fromLngLat(longitude, latitude))
                        .pitch(max(camera.pitch, 55.0))
                        .build(),
                    MapAnimationOptions.Builder()
                        .duration(800L)
                        .build(),
                )
                // Bearing is offset from the bearing captured before the ease, one full turn in 14
                // s. Starting at 300° with progress 0.25 gives (300 + 90) % 360 = 30°.
                val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    startDelay = 800L
                    duration = 14_000
                    interpolator = LinearInterpolator()
                    addUpdateListener { animation ->
                        val progress = (animation.animatedValue as Float).toDouble()
                        orbitProgress = progress
                        mapView.mapboxMap.setCamera(
                            CameraOptions.Builder()
                                .bearing((camera.bearing + progress * 360.0) % 360.0)
                                .build(),
                        )
                    }
                    // Normal completion reports "finished". On cancel, stopOrbit has already
                    // cleared orbitNonce, so the resulting end callback returns early.
                    addListener(
                        object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                stopOrbit(completed = true)
                            }
                        },
                    )
                }
                orbitAnimator = animator
                animator.start()
            }
            "setPitch" -> {
                // Pitch defaults to 0 and animation defaults to on.
                val pitch = (command["pitch"] as? Number)?.toDouble() ?: 0.0
                val animated = (command["animated"] as? Boolean) ?: true
                if (animated) {
                    mapView.mapboxMap.easeTo(
                        CameraOptions.Builder().pitch(pitch).build(),
                        MapAnimationOptions.Builder().duration(ZOOM_ANIMATION_MS).build(),
                    )
                } else {
                    mapView.mapboxMap.setCamera(CameraOptions.Builder().pitch(pitch).build())
                }
            }
            "stopOrbit" -> stopOrbit()
            else -> Log.w("HeatmapStyle", "\u672a\u77e5\u7684\u76f8\u673a\u547d\u4ee4: $type")
        }
    }

    /**
     * Does nothing without an active orbit, so repeated calls report at most once. orbitNonce is
     * cleared before cancelling, so the end callback that cancel triggers cannot report a second
     * time. The result is sent as "finished" or "cancelled" with the orbit's nonce.
     */
    private fun stopOrbit(completed: Boolean = false) {
        val nonce = orbitNonce ?: return
        orbitNonce = null
        val animator = orbitAnimator
        orbitAnimator = null
        // Cancelling also stops the camera plugin's animators, including the initial easeTo.
        animator?.cancel()
        // 取消所有 Camera Plugin 的残留动画，确保 stopOrbit 后没有遗留的 bearing 更新。
        mapView.camera.cancelAllAnimators()
        applyOrnamentVisibility()
        onOrbitEnded(
            mapOf(
                "nonce" to nonce,
                "status" to if (completed) "finished" else "cancelled",
            ),
        )
    }

    /**
     * Throttled to one event per 16 ms, with a trailing send. If 10 ms have passed since the last
     * send, a runnable fires 6 ms later with the then-current camera. A forced call cancels any
     * trailing one and sends now.
     */
    private fun emitCameraStateIfNeeded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        val elapsed = now - lastCameraEmitAt
        if (!force && elapsed < CAMERA_EMIT_INTERVAL_MS) {
            if (trailingCameraRunnable == null) {
                val runnable = Runnable {
                    trailingCameraRunnable = null
                    lastCameraEmitAt = System.currentTimeMillis()
                    dispatchCameraState()
                }
                trailingCameraRunnable = runnable
                mainHandler.postDelayed(runnable, CAMERA_EMIT_INTERVAL_MS - elapsed)
            }
            return
        }
        trailingCameraRunnable?.let(mainHandler::removeCallbacks)
        trailingCameraRunnable = null
        lastCameraEmitAt = now
        dispatchCameraState()
    }

    /**
     * orbitNonce is reported as -1 when no orbit runs.
     */
    private fun dispatchCameraState() {
        val camera = mapView.mapboxMap.cameraState
        val center = camera.center
        val activeOrbitNonce = orbitNonce
        onCameraChanged(
            mapOf(
                "orbitNonce" to (activeOrbitNonce ?: -1L),
                "orbitProgress" to orbitProgress,
                "isGestureActive" to isCameraGestureActive,
                "zoom" to camera.zoom,
                "bearing" to camera.bearing,
                "pitch" to camera.pitch,
                "latitude" to center.latitude(),
                "longitude" to center.longitude(),
            ),
        )
    }

    /**
     * A call with only opacity set updates the live layer's opacity without a rebuild. Any other
     * call rebuilds the 2D layer when tiles, opacity or visibility changed, then re-adds highlight
     * and selection point so they stay above it.
     */
    fun setHeatmap2D(tiles: List<String>?, opacity: Double?, visible: Boolean?) {
        if (tiles == null && visible == null && opacity != null) {
            heatmap2DOpacity = opacity
            val style = mapView.mapboxMap.style ?: return
            if (style.styleLayerExists(HEATMAP_2D_LAYER_ID)) {
                style.setStyleLayerProperty(HEATMAP_2D_LAYER_ID, "raster-opacity", Value(effectiveHeatmap2DOpacity()))
            }
            return
        }
        var needsUpdate = false
        if (tiles != null && tiles != heatmap2DTiles) { heatmap2DTiles = tiles; needsUpdate = true }
        if (opacity != null && opacity != heatmap2DOpacity) { heatmap2DOpacity = opacity; needsUpdate = true }
        if (visible != null && visible != heatmap2DVisible) { heatmap2DVisible = visible; needsUpdate = true }
        if (needsUpdate) {
            applyHeatmap2DLayer()
            applyHighlightLayer()
            applySelectionPointLayer()
        }
    }

    /**
     * Non-finite values are skipped. Brightness is clamped to ±0.5 and spread over brightness-min
     * and brightness-max: 0.15 gives min 0.15 and max 1.0, while -0.2 gives min 0 and max 0.8.
     */
    fun setHeatmap2DAppearance(brightness: Double? = null, contrast: Double? = null, saturation: Double? = null) {
        brightness?.takeIf(Double::isFinite)?.let { heatmap2DBrightness = it.coerceIn(-0.5, 0.5) }
        contrast?.takeIf(Double::isFinite)?.let { heatmap2DContrast = it.coerceIn(-0.5, 0.5) }
        saturation?.takeIf(Double::isFinite)?.let { heatmap2DSaturation = it.coerceIn(-1.0, 1.0) }
        val style = mapView.mapboxMap.style ?: return
        if (!style.styleLayerExists(HEATMAP_2D_LAYER_ID)) return
        style.setStyleLayerProperty(HEATMAP_2D_LAYER_ID, "raster-brightness-min", Value(max(0.0, heatmap2DBrightness)))
        style.setStyleLayerProperty(HEATMAP_2D_LAYER_ID, "raster-brightness-max", Value(1.0 + min(0.0, heatmap2DBrightness)))
        style.setStyleLayerProperty(HEATMAP_2D_LAYER_ID, "raster-contrast", Value(heatmap2DContrast))
        style.setStyleLayerProperty(HEATMAP_2D_LAYER_ID, "raster-saturation", Value(heatmap2DSaturation))
    }

    /**
     * Rebuilt from scratch on every call. The layer exists only while the 2D heatmap is visible
     * and has tile URLs.
     */
    private fun applyHeatmap2DLayer() {
        val style = mapView.mapboxMap.style ?: return
        try {
            if (style.styleLayerExists(HEATMAP_2D_LAYER_ID)) style.removeStyleLayer(HEATMAP_2D_LAYER_ID)
            if (style.styleSourceExists(HEATMAP_2D_SOURCE_ID)) style.removeStyleSource(HEATMAP_2D_SOURCE_ID)
            if (heatmap2DVisible && heatmap2DTiles.isNotEmpty()) {
                style.addSource(
                    rasterSource(HEATMAP_2D_SOURCE_ID) {
                        tiles(heatmap2DTiles)
                        tileSize(HEATMAP_2D_TILE_SIZE)
                        attribution("Garmin")
                    },
                )
                // Placed below the highlight layer when that exists, otherwise below the puck.
                style.addOverlayBelowLocation(
                    rasterLayer(HEATMAP_2D_LAYER_ID, HEATMAP_2D_SOURCE_ID) {
                        rasterOpacity(effectiveHeatmap2DOpacity())
                        // 亮度偏移用 brightness-min/max 编码。
                        rasterBrightnessMin(max(0.0, heatmap2DBrightness))
                        rasterBrightnessMax(1.0 + min(0.0, heatmap2DBrightness))
                        rasterContrast(heatmap2DContrast)
                        rasterSaturation(heatmap2DSaturation)
                        // 直接以目标 opacity 添加，不做淡入。
                        rasterOpacityTransition { duration(0L) }
                    },
                    below = highlightLayerId,
                )
            }
        } catch (e: Exception) {
            Log.w("HeatmapStyle", "2D 热图图层挂载失败: ${e.message}")
        }
    }

    /**
     * The network config receives every value, even null or empty; only a new non-empty URL for a
     * remote source reloads the tiles.
     */
    fun setServerUrl(url: String?) {
        MapNetworkConfig.setAuthenticatedServiceURL(url)
        if (url.isNullOrEmpty() || url == serverUrl) return
        serverUrl = url
        if (tileSource == "remote") {
            releaseHeatmap()
            scheduleVisibleTilesUpdate(immediate = true)
        }
    }

    /**
     * The network config always gets the token. A renewal, as judged by HeatmapCredentialScope,
     * keeps the current tiles and resumes fetching; any other change releases everything and
     * reloads only if the new token is not empty. Non-remote sources are unaffected.
     */
    fun setAuthToken(token: String?) {
        MapNetworkConfig.setAuthToken(token)
        val next = token.orEmpty()
        if (next == authToken) return
        val renewal = HeatmapCredentialScope.isRenewal(authToken, next)
        authToken = next
        if (tileSource != "remote") return
        if (renewal) {
            // 凭证续期时保留当前画面，只用新凭证继续发起请求。
            pumpRequests()
            return
        }
        releaseHeatmap()
        if (next.isNotEmpty()) scheduleVisibleTilesUpdate(immediate = true)
    }

    /**
     * Empty params are ignored, which keeps pumpRequests blocked until a non-empty value arrives.
     */
    fun setQueryParams(params: String?) {
        if (params.isNullOrEmpty() || params == queryParams) return
        queryParams = params
        if (tileSource == "remote") {
            releaseHeatmap()
            scheduleVisibleTilesUpdate(immediate = true)
        }
    }

    /**
     * Any change of source releases everything and replans.
     */
    fun setTileSource(source: String?) {
        if (source.isNullOrEmpty() || source == tileSource) return
        tileSource = source
        releaseHeatmap()
        scheduleVisibleTilesUpdate(immediate = true)
    }

    /**
     * A non-empty path switches the source to "bundle"; null or empty keeps the current source.
     * Tiles are always released and replanned.
     */
    fun setTilePath(path: String?) {
        localTilePath = path
        if (!path.isNullOrEmpty()) tileSource = "bundle"
        releaseHeatmap()
        scheduleVisibleTilesUpdate(immediate = true)
    }
    /** 释放热力图资源并重新加载当前视口的瓦片。 */
    fun triggerReload() {
        releaseHeatmap()
        scheduleVisibleTilesUpdate(immediate = true)
    }
    /**
     * Direct camera setters apply without animation.
     */
    fun setPitch(pitch: Double) {
        mapView.mapboxMap.setCamera(CameraOptions.Builder().pitch(pitch).build())
    }

    fun setBearing(bearing: Double) {
        mapView.mapboxMap.setCamera(CameraOptions.Builder().bearing(bearing).build())
    }

    fun setZoom(zoom: Double) {
        mapView.mapboxMap.setCamera(CameraOptions.Builder().zoom(zoom).build())
    }

    fun setCenterCoordinate(coordinates: List<Double>) {
        // Expects [longitude, latitude]; shorter lists are ignored.
        if (coordinates.size < 2) return
        mapView.mapboxMap.setCamera(
            CameraOptions.Builder().center(Point.fromLngLat(coordinates[0], coordinates[1])).build(),
        )
    }

    /**
     * Width and density are both pushed to layerHost; no mesh rebuild is needed.
     */
    fun setLineWidth(width: Float) {
        lineWidthPt = width
        layerHost.lineWidthPx = physicalLineWidth()
        layerHost.density = resources.displayMetrics.density
        requestRender()
    }

    /**
     * Clamped to 0–1 before the effective 3D opacity is recomputed.
     */
    fun setOpacity(value: Float) {
        opacityValue = value.coerceIn(0f, 1f)
        applyHeatmapPresentation()
    }

    /**
     * The template is stored on HeatmapTerrain, not on this view. A change invalidates meshes and
     * cached DEMs; with terrain on, the base-map DEM source is recreated and the mesh rebuilt.
     */
    fun setTerrainUrlTemplate(template: String?) {
        if (template.isNullOrBlank() || template == HeatmapTerrain.urlTemplate) return
        HeatmapTerrain.urlTemplate = template
        meshConfigurationRevision += 1
        clearPresentationSession()
        terrainLoader.clear()
        if (terrainEnabled) {
            runCatching { mapView.mapboxMap.style?.removeStyleSource(TERRAIN_SOURCE_ID) }
            applyTerrainStyle()
            updateMeshFromTileCache()
        }
    }

    /**
     * Toggling terrain changes the mesh requirement, so the session is cleared and the mesh
     * rebuilt. Turning it off also drops cached DEMs and sends a "disabled" status.
     */
    fun setTerrainEnabled(enabled: Boolean) {
        if (enabled == terrainEnabled) return
        terrainEnabled = enabled
        meshConfigurationRevision += 1
        clearPresentationSession()
        layerHost.terrainEnabled = enabled
        applyTerrainStyle()
        if (!enabled) {
            terrainLoader.clear()
            onTerrainStatus(mapOf(
                "status" to "disabled",
                "enabled" to false,
                "demZoom" to terrainZoom,
                "tileCount" to 0,
                "message" to "\u5e73\u9762\u5730\u56fe",
            ))
        }
        updateMeshFromTileCache()
    }

    /**
     * Only "multicolor" and "single" are accepted; an unknown mode or the current mode returns
     * early.
     */
    fun setColorMode(mode: String) {
        if (mode != "multicolor" && mode != "single" || mode == colorMode) return
        colorMode = mode
        meshConfigurationRevision += 1
        clearPresentationSession()
        layerHost.isMulticolor = mode == "multicolor"
        updateMeshFromTileCache()
    }

    /**
     * Clamped to 0–1; changes smaller than 0.001 are ignored.
     */
    fun setStackFloor(value: Float) {
        val normalized = value.coerceIn(0f, 1f)
        if (abs(stackFloor - normalized) < 0.001f) return
        stackFloor = normalized
        updateMeshFromTileCache()
    }

    /**
     * 打包调色板并交给 layerHost；与当前已应用的调色板相同时忽略。
     */
    fun setHeatmapPalette(palette: Map<String, Any?>?) {
        // Packed arrays are compared by content, so an equal palette sent again does not rebuild
        // the mesh.
        val packed = packHeatmapPalette(palette)
        if (packed.contentEquals(appliedPalette)) return
        appliedPalette = packed
        meshConfigurationRevision += 1
        clearPresentationSession()
        layerHost.heatmapPalette = packed
        updateMeshFromTileCache()
    }

    /**
     * Ends an orbit on every call, but the rest runs once. It unregisters callbacks and the
     * lifecycle observer, drops all queued main-thread work, releases the heatmap, interrupts the
     * executor, and then stops and destroys the map and layerHost.
     */
    fun onDestroy() {
        stopOrbit()
        if (destroyed) return
        destroyed = true
        attached = false
        try {
            context.applicationContext.unregisterComponentCallbacks(componentCallbacks)
        } catch (e: Exception) {
        }
        hostLifecycle?.removeObserver(lifecycleObserver)
        mainHandler.removeCallbacksAndMessages(null)
        releaseHeatmap("onDestroy")
        requestExecutor.shutdownNow()
        mapView.location
            .removeOnIndicatorPositionChangedListener(indicatorPositionChangedListener)
        mapView.onStop()
        mapView.onDestroy()
        layerHost.dispose()
    }

    /**
     * Layer and source ids here must stay unique within the style, because the apply* methods
     * remove and re-add by id.
     */
    private companion object {
        /**
         * Base URL used for remote tiles until setServerUrl supplies one.
         */
        const val DEFAULT_SERVER = "http://192.168.0.180:4011"

        const val TERRAIN_SOURCE_ID = "dailysync-terrain-dem"
        const val CUSTOM_LAYER_ID = "dailysync-heatmap-3d-layer"
        /**
         * Used both as the thread-pool size and as the cap on concurrent tile fetches.
         */
        const val MAX_CONCURRENT_REQUESTS = 4
        // Terrarium DEM 源最高 z15。
        const val TERRAIN_MAX_SOURCE_ZOOM = 15L
        /**
         * Range applied by the zoomBy command.
         */
        const val MIN_ZOOM = 0.0
        const val MAX_ZOOM = 22.0

        // 相机状态经 JS 节流回传；trailing 分支会补发最后一帧。
        const val CAMERA_EMIT_INTERVAL_MS = 16L

        const val TERRAIN_EXAGGERATION = 1.1

        // 缩放/倾斜类相机动画时长。
        const val ZOOM_ANIMATION_MS = 250L

        const val HEATMAP_2D_SOURCE_ID = "dailysync-heatmap-2d-source"
        const val HEATMAP_2D_LAYER_ID = "dailysync-heatmap-2d-layer"
        const val HEATMAP_2D_TILE_SIZE = 256L

        const val HEATMAP_2D_DEFAULT_OPACITY = 1.0
    }
}

/**
 * 35 = 7 stops for the single ramp plus 4 multicolor ramps × 7 stops.
 */
private const val PALETTE_STOPS = 7
private const val PALETTE_BUCKETS = 4
private const val PALETTE_SIZE = 35

/** Parses the first six hex digits of a `#RRGGBB`-style color, ignoring surrounding whitespace. */
private fun parseHexColor(hex: String): Int? {
    // "#ff8800" gives 0xFF8800 = 16746496; "#ff8800cc" uses only "ff8800"; "fff" returns null. The
    // result carries no alpha.
    val digits = hex.trim().removePrefix("#")
    if (digits.length < 6) return null
    return digits.substring(0, 6).toIntOrNull(16)
}

/** The first [PALETTE_STOPS] colors of a ramp, or null if there are fewer or any is not a hex color. */
private fun packPaletteStops(stops: List<*>?): IntArray? {
    // Extra entries beyond the seventh are ignored.
    if (stops == null || stops.size < PALETTE_STOPS) return null
    val packed = IntArray(PALETTE_STOPS)
    for (index in 0 until PALETTE_STOPS) {
        val value = stops[index] as? String ?: return null
        packed[index] = parseHexColor(value) ?: return null
    }
    return packed
}

/**
 * Packs the heatmap palette into [PALETTE_SIZE] colors: the single-color ramp first, then the four
 * multicolor ramps. Unset slots stay -1; the multicolor ramps are packed only when all four parse.
 */
internal fun packHeatmapPalette(palette: Map<String, Any?>?): IntArray {
    val packed = IntArray(PALETTE_SIZE) { -1 }
    if (palette == null) return packed
    // The single ramp fills slots 0–6, or stays -1 if it does not parse.
    packPaletteStops(palette["single"] as? List<*>)?.copyInto(packed, 0)
    val multicolor = palette["multicolor"] as? List<*> ?: return packed
    // Bucket i comes from the i-th entry of the multicolor list; a missing entry gives null and
    // leaves all multicolor slots at -1.
    val buckets = Array(PALETTE_BUCKETS) { index -> packPaletteStops(multicolor.getOrNull(index) as? List<*>) }
    if (buckets.any { it == null }) return packed
    // Bucket i lands at 7 + 7i: bucket 0 fills 7–13 and bucket 3 fills 28–34.
    buckets.forEachIndexed { index, stops ->
        stops!!.copyInto(packed, index * PALETTE_STOPS + PALETTE_STOPS)
    }
    return packed
}
