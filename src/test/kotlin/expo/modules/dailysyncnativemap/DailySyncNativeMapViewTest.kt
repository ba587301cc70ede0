/*
 * Tests the DailySyncNativeMap view through MapHost. Each test builds one with props, changes
 * props with set, advances time with pass, taps it, and reads the emitted events by name. The
 * tests read back the camera, style layers and properties, ornaments and events to cover creation,
 * the access-token check, teardown, camera props and commands, the camera-change throttle, GeoJSON
 * overlays and style reloads, tap picking, and the heatmap palette. Many assertions rely on the
 * duration given to pass being long enough for an animation to complete.
 */
package expo.modules.dailysyncnativemap

import android.content.ContextWrapper
import android.graphics.Color
import cn.qualazo.app.android.AppHost
import cn.qualazo.app.android.MainApplication
import com.mapbox.common.MapboxOptions
import com.mapbox.maps.extension.style.layers.CustomLayer
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DailySyncNativeMapViewTest {
  /**
   * A two-point line along one latitude, reused as both highlight and preview track.
   */
  private val line = """{"type":"LineString","coordinates":[[121.46,31.23],[121.48,31.23]]}"""

  @Test
  fun creationLoadsTheStyleWithTheDefaultCameraAndOrnaments() {
    val map = MapHost()
    // The token is taken from the MAPBOX_ACCESS_TOKEN environment variable into MapboxOptions.
    assertEquals(System.getenv("MAPBOX_ACCESS_TOKEN"), MapboxOptions.accessToken)
    // With no camera props, the view opens at zoom 3 centred on longitude 104.195397.
    assertEquals(3.0, map.camera.zoom, 0.0)
    assertEquals(104.195397, map.camera.center.longitude(), 1e-9)
    // The 3D heatmap layer is added with the style even before any heatmap prop is set.
    assertTrue(map.style.styleLayerExists("dailysync-heatmap-3d-layer"))
    assertEquals(Color.rgb(142, 142, 147), map.map.attribution.iconColor)
    // Compass and scale bar start disabled, while logo and attribution follow ornamentsHidden.
    assertFalse(map.map.compass.enabled || map.map.scalebar.enabled)

    map.set("ornamentsHidden" to true)
    assertFalse(map.map.logo.enabled || map.map.attribution.enabled)
    // Setting ornamentsHidden to null counts as false and brings back logo and attribution.
    map.set("ornamentsHidden" to null)
    assertTrue(map.map.logo.enabled && map.map.attribution.enabled)
  }

  @Test
  fun aMissingAccessTokenIsRefusedWithTheViewsMessage() {
    val activity = AppHost.start()
    // This context reports another package name, so the view finds no access token for it.
    // createView then surfaces the view's exception wrapped in an InvocationTargetException.
    val elsewhere = object : ContextWrapper(activity) {
      override fun getPackageName() = "cn.qualazo.elsewhere"
    }
    val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
    val error = runCatching { host.createView("DailySyncNativeMap", elsewhere) }.exceptionOrNull() as InvocationTargetException
    assertTrue(error.targetException.message!!.startsWith("缺少 Mapbox access token"))
  }

  @Test
  fun destroyAndDetachReleaseTheHeatmap() {
    val map = MapHost()
    // Creation events are dropped here so the counts below only see teardown.
    map.events.clear()
    map.destroy()
    // Destroy reports the heatmap release through onTileLoadStatus, with reason=onDestroy in the
    // message.
    assertTrue(map.named("onTileLoadStatus").single()["message"].toString().contains("reason=onDestroy"))
    // Destroying twice is harmless.
    OnDestroyViewAction(map.view)
    assertEquals(1, map.named("onTileLoadStatus").size)

    val attached = MapHost()
    attached.events.clear()
    (attached.view.parent as android.view.ViewGroup).removeView(attached.view)
    // Detaching the view from its parent also releases the heatmap, but the message carries
    // reason=default.
    assertTrue(attached.named("onTileLoadStatus").single()["message"].toString().contains("reason=default"))
  }

  @Test
  fun cameraPropsIgnoreNullAndShortCoordinates() {
    // Integer props are read as doubles, so 12, 30 and 10 come back as 12.0, 30.0 and 10.0.
    val map = MapHost(mapOf("zoom" to 12, "pitch" to 30, "bearing" to 10, "centerCoordinate" to listOf(121.47, 31.23)))
    // Null camera props and a one-element centre are ignored, so the initial camera stays in
    // place.
    map.set("zoom" to null, "pitch" to null, "bearing" to null, "centerCoordinate" to listOf(1.0))
    map.set("centerCoordinate" to null)
    with(map.camera) {
      assertEquals(listOf(12.0, 30.0, 10.0, 121.47, 31.23), listOf(zoom, pitch, bearing, center.longitude(), center.latitude()))
    }
  }

  @Test
  fun cameraCommandsAnimateAndDeduplicateByNonce() {
    val map = MapHost()
    // From the default zoom 3, ensure3D animates to zoom 13 and pitch 55 within 300 ms.
    map.set("cameraCommand" to mapOf("type" to "ensure3D", "nonce" to 1))
    map.pass(300)
    assertEquals(13.0 to 55.0, map.camera.zoom to map.camera.pitch)

    // The same nonce again does nothing.
    map.set("cameraCommand" to mapOf("type" to "zoomBy", "nonce" to 1, "delta" to 2))
    map.pass(300)
    assertEquals(13.0, map.camera.zoom, 0.0)

    // zoomBy 30 from zoom 13 lands at 22 rather than 43, so the zoom is clamped at 22.
    map.set("cameraCommand" to mapOf("type" to "zoomBy", "nonce" to 2, "delta" to 30))
    map.pass(300)
    assertEquals(22.0, map.camera.zoom, 0.0)

    // Bearing 40 is applied in the same update, yet resetBearing brings both bearing and pitch
    // back to 0.
    map.set("bearing" to 40, "cameraCommand" to mapOf("type" to "resetBearing", "nonce" to 3))
    map.pass(300)
    assertEquals(0.0 to 0.0, map.camera.bearing to map.camera.pitch)

    // With animated false, the pitch applies at once and no pass is needed.
    map.set("cameraCommand" to mapOf("type" to "setPitch", "nonce" to 4, "pitch" to 45, "animated" to false))
    assertEquals(45.0, map.camera.pitch, 0.0)

    // flyTo moves centre and zoom but keeps the pitch of 45 set just before. It needs about 1.1 s
    // to finish.
    map.set("cameraCommand" to mapOf("type" to "flyTo", "nonce" to 5, "latitude" to 31.0, "longitude" to 121.0, "zoom" to 15))
    map.pass(1_100)
    assertEquals(listOf(121.0, 31.0, 15.0, 45.0), with(map.camera) { listOf(center.longitude(), center.latitude(), zoom, pitch) })
  }

  @Test
  fun fitTrackDropsInvalidPointsAndKeepsTheMinimumZoom() {
    val map = MapHost()
    val padding = mapOf("top" to 10, "left" to 10, "bottom" to 10, "right" to 10)
    // Of the four points, [0, 95] has an out-of-range latitude and ["x", 1] is not numeric. Only
    // the first two frame the track, centred on longitude 121.45.
    map.set(
      "cameraCommand" to mapOf(
        "type" to "fitTrack", "nonce" to 1, "padding" to padding,
        "coordinates" to listOf(listOf(121.40, 31.20), listOf(121.50, 31.30), listOf(0.0, 95.0), listOf("x", 1.0)),
      )
    )
    map.pass(700)
    assertEquals(121.45, map.camera.center.longitude(), 1e-6)
    val fitted = map.camera.zoom
    // The fitted zoom depends on the view size and padding, so only a range is checked.
    assertTrue(fitted in 10.0..12.0)

    // This one-degree track would fit at a zoom below minZoom 15.
    map.set(
      "cameraCommand" to mapOf(
        "type" to "fitTrack", "nonce" to 2, "padding" to padding, "minZoom" to 15,
        "coordinates" to listOf(listOf(100.0, 20.0), listOf(101.0, 21.0)),
      )
    )
    map.pass(700)
    // Below minZoom the fit keeps the current centre at minZoom.
    assertEquals(listOf(15.0, 121.45), listOf(map.camera.zoom, map.camera.center.longitude()).map { Math.round(it * 1e6) / 1e6 })
  }

  @Test
  fun orbitEndsFinishedOrCancelled() {
    val map = MapHost()
    val orbit = mapOf("type" to "orbit", "latitude" to 31.0, "longitude" to 121.0)
    // The logo is hidden while the orbit runs.
    map.set("cameraCommand" to orbit + ("nonce" to 1))
    map.pass(400)
    assertFalse(map.map.logo.enabled)
    map.set("cameraCommand" to mapOf("type" to "stopOrbit", "nonce" to 2))
    // The ended event carries the orbit's own nonce as a Long, not the nonce 2 of the stop
    // command.
    assertEquals(listOf(mapOf("nonce" to 1L, "status" to "cancelled")), map.named("onOrbitEnded"))
    assertTrue(map.map.logo.enabled)

    map.set("cameraCommand" to orbit + ("nonce" to 3))
    // 15 s is long enough for the orbit to end on its own with status finished.
    map.pass(15_000)
    assertEquals(mapOf("nonce" to 3L, "status" to "finished"), map.named("onOrbitEnded").last())
    assertEquals(2, map.named("onOrbitEnded").size)
  }

  @Test
  fun cameraChangesAreThrottledWithATrailingEmit() {
    val map = MapHost()
    // The throttle measures wall-clock time (16 ms): each burst starts once an interval has passed
    // since the last emit, and is tried again until its two changes fall within one interval.
    val end = System.currentTimeMillis() + 10_000
    var pitch = 0.0
    do {
      assertTrue("no burst within one interval", System.currentTimeMillis() < end)
      // Lets the previous round's trailing emit go out before timing starts.
      map.pass(32)
      val lastEmit = System.currentTimeMillis()
      // Waits until more than 16 ms have passed, so the first change of the burst is emitted
      // immediately.
      while (System.currentTimeMillis() - lastEmit <= 16) Thread.sleep(1)
      map.events.clear()
      val burst = System.currentTimeMillis()
      map.set("pitch" to ++pitch)
      map.set("pitch" to ++pitch)
    } while (System.currentTimeMillis() - burst >= 16)
    // Only the first change was emitted at once; the second is held back by the throttle.
    assertEquals(listOf(pitch - 1), map.named("onCameraChanged").map { it["pitch"] })
    // After one interval, the trailing emit delivers the latest pitch.
    map.pass(16)
    assertEquals(pitch, map.named("onCameraChanged").last()["pitch"])
  }

  @Test
  fun overlaysAndStyleJson() {
    val map = MapHost()
    // A null highlightOpacity falls back to full opacity on the selected-track layer.
    map.set(
      "highlightGeoJSON" to line, "highlightOpacity" to null,
      "selectionPointGeoJSON" to """{"type":"Point","coordinates":[121.47,31.23]}""", "selectionPointOpacity" to 0.6,
      "highlightedActivityId" to "a1",
    )
    assertEquals(1.0, map.property("dailysync-selected-track", "line-opacity"))
    assertEquals(0.6, map.property("dailysync-selection-point", "circle-stroke-opacity"))
    // An empty GeoJSON string removes the selection-point layer.
    map.set("selectionPointGeoJSON" to "")
    assertFalse(map.style.styleLayerExists("dailysync-selection-point"))

    // The gradient JSON is parsed into an expression, so the property reads back as a list
    // starting with its operator.
    map.set("previewTrackGeoJSON" to line, "previewTrackGradientJSON" to """["interpolate",["linear"],["line-progress"],0,"#00f",1,"#f00"]""")
    assertEquals("interpolate", (map.property("dailysync-preview-line", "line-gradient") as List<*>).first())
    map.set("previewMarkersGeoJSON" to """{"type":"FeatureCollection","features":[]}""")
    assertTrue(map.style.styleLayerExists("dailysync-preview-markers-icon"))

    // A full style JSON replaces the current style. After one frame, the status goes from loading
    // to loaded.
    map.set("mapStyleJSON" to """{"version":8,"sources":{},"layers":[{"id":"bg","type":"background"}]}""")
    map.pass(16)
    assertEquals(listOf("loading", "loaded"), map.named("onStyleStatus").map { it["status"] })
    // Overlays are put back on the new style.
    assertTrue(map.style.styleLayerExists("bg") && map.style.styleLayerExists("dailysync-preview-line"))
    // JSON that is not a style object ends in loadingError.
    map.set("mapStyleJSON" to "[]")
    map.pass(16)
    assertEquals("loadingError", map.named("onStyleStatus").last()["status"])
  }

  @Test
  fun tapsDismissThePuckPickThePreviewOrAnActivity() {
    val application = RuntimeEnvironment.getApplication()
    // Location permission plus a last known GPS fix let the user-location puck appear at the map
    // centre.
    org.robolectric.Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    val fix = android.location.Location("gps").apply { latitude = 31.23; longitude = 121.47; time = System.currentTimeMillis() }
    org.robolectric.Shadows.shadowOf(application.getSystemService(android.location.LocationManager::class.java))
      .setLastKnownLocation("gps", fix)
    val map = MapHost(mapOf("zoom" to 12, "centerCoordinate" to listOf(121.47, 31.23), "showsUserLocation" to true))
    map.pass(32)

    // The puck is at the view's centre (160, 200); the hit radius is 32 dp.
    map.tap(160f + 20f, 200f + 15f)
    // The tap lands 25 units from the centre (20 and 15 apart), inside the 32 radius, so the puck
    // is dismissed.
    assertEquals(1, map.named("onUserLocationDismiss").size)
    map.set("showsUserLocation" to true)
    map.pass(32)
    // A tap 40 units away is outside the radius. There is no dismissal, and the tap becomes an
    // activity pick with hit false.
    map.tap(160f + 40f, 200f)
    assertEquals(1, map.named("onUserLocationDismiss").size)
    val pick = map.named("onActivityPick").single()
    assertEquals(false, pick["hit"])
    assertEquals(12.0, pick["zoom"])
    assertEquals(121.47, (pick["camera"] as Map<*, *>)["longitude"])
    // With the 3D heatmap not visible, the renderer is not queried and the pick has no
    // activityIds.
    assertFalse("activityIds" in pick)
    // With the 3D layer visible enough the renderer is asked too (and misses); nearly transparent, it is not.
    map.set("showsUserLocation" to false, "serverUrl" to "http://127.0.0.1:9", "heatmap3DVisible" to true, "heatmap3DOpacity" to 0.5)
    map.tap(20f, 20f)
    assertEquals(emptyList<String>(), map.named("onActivityPick").last()["activityIds"])
    map.set("heatmap3DOpacity" to 0.04)
    map.tap(20f, 20f)
    assertFalse("activityIds" in map.named("onActivityPick").last())
    map.set("heatmap3DVisible" to false)
    map.events.clear()

    // The third value of each pick coordinate is the distance along the track: 0 at the start and
    // 2000 at the end.
    map.set("previewTrackGeoJSON" to line, "previewPickCoordinates" to listOf(listOf(121.46, 31.23, 0.0, 1.0), listOf(121.48, 31.23, 2000.0, 1.0)))
    // The tap falls on the line halfway between the two points, so the interpolated distance is
    // about 1000.
    map.tap(160f, 190f)
    assertEquals(1000.0, map.named("onPreviewTrackPick").single()["distance"] as Double, 1.0)
    // Far from the line the preview answers nothing and no activity is picked.
    map.tap(160f, 20f)
    assertEquals(1 to 0, map.named("onPreviewTrackPick").size to map.named("onActivityPick").size)
  }

  @Test
  fun paletteIsPackedFromCompleteRampsOnly() {
    val map = MapHost()
    val renderer = (map.style.layers.single { it.layerId == "dailysync-heatmap-3d-layer" } as CustomLayer).host as DailySyncHeatmapLayerHost
    // Seven colours whose blue channel runs 0 to 6, so each packed entry equals its index in the
    // ramp.
    val ramp = List(7) { "#0000%02x".format(it) }
    // The last multicolor ramp has only six colours. The whole multicolor part stays at -1, while
    // single fills the first seven entries.
    map.set("heatmapPalette" to mapOf("single" to ramp, "multicolor" to listOf(ramp, ramp, ramp, ramp.take(6))))
    assertArrayEquals(IntArray(7) { it }, renderer.heatmapPalette.copyOfRange(0, 7))
    assertTrue(renderer.heatmapPalette.drop(7).all { it == -1 })
    // An eighth single colour is ignored. With four full multicolor ramps, index 34 (7 + 4 × 7 −
    // 1) is the last colour of the fourth ramp.
    map.set("heatmapPalette" to mapOf("single" to ramp + "junk", "multicolor" to List(4) { ramp }))
    assertEquals(6, renderer.heatmapPalette[34])
    // One malformed colour in single leaves the entire palette at -1.
    map.set("heatmapPalette" to mapOf("single" to listOf("#12") + ramp))
    assertTrue(renderer.heatmapPalette.all { it == -1 })
  }
}
