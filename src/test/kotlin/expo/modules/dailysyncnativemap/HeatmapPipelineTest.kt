/*
 * Runs the heatmap through MapHost against the HeatmapFixtures server. It covers tile fetching,
 * validation and caching; the 3D readiness signal and render metrics; token renewal and user
 * change; bundle tiles, reloads and memory trims; terrain DEM loading; the 2D raster layer; and
 * request rewriting for TianDiTu and the tile server. Each test instance gets fresh fixtures,
 * which are closed after the test. Because tiles arrive over real local HTTP, most checks use
 * await on an event condition rather than a fixed pass.
 */
package expo.modules.dailysyncnativemap

import com.mapbox.common.HttpRequest
import com.mapbox.common.HttpServiceFactory
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeatmapPipelineTest {
  private val fixtures = HeatmapFixtures()
  private val layer2D = "dailysync-heatmap-2d-layer"

  @After
  fun close() = fixtures.close()

  /**
   * Ready means the latest viewport-ready event said true, whatever earlier events said.
   */
  private fun MapHost.ready() = named("onHeatmapViewportReady").lastOrNull()?.get("ready") == true

  private fun MapHost.lastStatus() = named("onTileLoadStatus").last()

  /**
   * Every heatmap here shows 3D under readiness scope s1, which the ready event echoes.
   */
  private fun heatmap(vararg extra: Pair<String, Any?>) =
    MapHost(fixtures.props + mapOf("heatmap3DVisible" to true, "heatmapReadinessScope" to "s1") + extra)

  @Test
  fun remoteTilesBecomeAReadyMeshForTheReadinessScope() {
    val map = heatmap(
      "heatmap2DTiles" to listOf("https://t.example.test/{z}/{x}/{y}.png"), "heatmap2DVisible" to true,
      "heatmap2DFallbackOpacity" to 0.6,
    )
    // Until 3D is ready the 2D layer stands in at the fallback opacity.
    assertEquals(0.6, map.property(layer2D, "raster-opacity"))
    map.await { map.ready() }
    assertEquals(mapOf("ready" to true, "scope" to "s1"), map.named("onHeatmapViewportReady").last())
    // 12 tiles cover the viewport, and each fixture tile declares 100 vertices and 3 paths, giving
    // 1200 vertices and 36 paths.
    assertEquals(listOf("success", 12), map.lastStatus().let { listOf(it["status"], it["loadedCount"]) })
    assertEquals(mapOf("vertexCount" to 1200, "pathCount" to 36), map.named("onRenderMetrics").last())
    // Once 3D is ready, the 2D layer's opacity drops to 0.
    assertEquals(0.0, map.property(layer2D, "raster-opacity"))
    // Every tile request carried the queryParams and got status 200.
    assertTrue(fixtures.server.requests.all { it.contains(".dlvt?layer=all 200") })

    // An unknown colour mode is ignored; a known one needs a new mesh before 3D is ready again.
    map.events.clear()
    map.set("colorMode" to "rainbow")
    assertTrue(map.named("onHeatmapViewportReady").isEmpty())
    // A known mode first emits not-ready, then ready again once the mesh is rebuilt.
    map.set("colorMode" to "single")
    assertEquals(false, map.named("onHeatmapViewportReady").first()["ready"])
    map.await { map.ready() }
  }

  @Test
  fun tilesWithoutTheirHeaderOrForAnotherTileAreNotCached() {
    // A wrong magic, and a header naming x 13721 for the file at 13720, are both rejected.
    fixtures.writeTile(13720, 6694, HeatmapFixtures.dlvt(13720, 6694, magic = "XXXX"))
    fixtures.writeTile(13720, 6693, HeatmapFixtures.dlvt(13721, 6693))
    val map = heatmap()
    // Every response, cached or not, reports the tile status once.
    map.await { map.named("onTileLoadStatus").count { it["status"] == "loading" } >= 12 }
    // Only 10 of the 12 tiles load, so the status stays loading and 3D never becomes ready.
    assertEquals(listOf("loading", 10, 12), map.lastStatus().let { listOf(it["status"], it["loadedCount"], it["totalCount"]) })
    assertFalse(map.ready())
  }

  @Test
  fun withoutATokenTheServerRefusesEveryTile() {
    val map = heatmap("authToken" to null)
    map.await { fixtures.server.requests.size >= 12 }
    // Without a token every request ends in 401, and no tile is ever counted as loaded.
    assertTrue(fixtures.server.requests.all { it.endsWith(" 401") })
    assertTrue(map.named("onTileLoadStatus").all { it["loadedCount"] == 0 })
  }

  @Test
  fun aRenewedTokenKeepsTheFrameAndAnotherUserReleasesIt() {
    val map = heatmap()
    map.await { map.ready() }
    map.events.clear()
    // Same user with a new nonce: nothing is emitted, so the loaded frame is kept.
    map.set("authToken" to HeatmapFixtures.token("u1", nonce = 1))
    map.pass(100)
    assertTrue(map.events.isEmpty())

    // A different user empties the mesh at once, and readiness stays false until the tiles reload.
    map.set("authToken" to HeatmapFixtures.token("u2"))
    assertEquals(mapOf("vertexCount" to 0, "pathCount" to 0), map.named("onRenderMetrics").first())
    assertEquals(false, map.named("onHeatmapViewportReady").first()["ready"])
    map.await { map.ready() }
  }

  @Test
  fun bundleTilesReloadTriggerAndMemoryTrims() {
    // A single tile file given as tilePath, reported with source bundle.
    val bundle = Files.createTempFile("bundle", ".dlvt").also { Files.write(it, HeatmapFixtures.dlvt(13720, 6694)) }
    val map = heatmap("heatmapReadinessScope" to null, "tilePath" to bundle.toString())
    map.await { map.named("onTileLoadStatus").any { it["source"] == "bundle" && it["loadedCount"] == 1 } }
    // The bundle holds one tile of 100 vertices.
    map.await { map.named("onRenderMetrics").last()["vertexCount"] == 100 }

    map.events.clear()
    // A new reloadTrigger value clears the mesh to 0 vertices, then loads it again.
    map.set("reloadTrigger" to 1)
    assertEquals(0, map.named("onRenderMetrics").first()["vertexCount"])
    map.await { map.named("onRenderMetrics").last()["vertexCount"] == 100 }

    map.events.clear()
    // Level 15 only warns. The status message starts with memory-warning, and no render metrics
    // are emitted.
    RuntimeEnvironment.getApplication().onTrimMemory(15)
    map.pass(16)
    assertTrue(map.lastStatus()["message"].toString().startsWith("memory-warning"))
    assertTrue(map.named("onRenderMetrics").isEmpty())
    // Level 80 reports a status whose reason carries that level.
    RuntimeEnvironment.getApplication().onTrimMemory(80)
    map.pass(16)
    assertTrue(map.lastStatus()["message"].toString().contains("reason=trim_memory_background_80"))
  }

  @Test
  fun terrainLoadsDemTilesAndReportsItsStatus() {
    val map = heatmap("terrainUrlTemplate" to "${fixtures.server.url()}/dem/{z}/{x}/{y}.png", "terrainEnabled" to true)
    map.await { map.named("onTerrainStatus").any { it["status"] == "ready" } }
    // The view uses DEM zoom 13 with 12 tiles.
    assertEquals(listOf(13, 12), map.named("onTerrainStatus").last().let { listOf(it["demZoom"], it["tileCount"]) })
    assertTrue(fixtures.server.requests.any { it.startsWith("GET /dem/13/") })

    map.set("terrainEnabled" to false)
    // Turning terrain off reports disabled at once, without waiting.
    assertEquals("disabled", map.named("onTerrainStatus").last()["status"])

    // A DEM tile of the wrong size is left out, and terrain never counts as resolved.
    fixtures.writeDem(13, 6860, 3347, HeatmapFixtures.png(128))
    map.events.clear()
    // The ?v=2 suffix makes a new template, so the tiles are requested again, now including the
    // 128-pixel one.
    map.set("terrainUrlTemplate" to "${fixtures.server.url()}/dem/{z}/{x}/{y}.png?v=2", "terrainEnabled" to true)
    map.await { map.named("onTerrainStatus").any { it["status"] == "loading" } }
    map.pass(500)
    // 11 of the 12 DEM tiles load, and the status is still loading after another 500 ms.
    assertEquals(listOf("loading", 11), map.named("onTerrainStatus").last().let { listOf(it["status"], it["tileCount"]) })
  }

  @Test
  fun heatmap2DLayerFollowsTilesOpacityVisibilityAndAppearance() {
    val map = MapHost(mapOf("heatmap2DTiles" to listOf("https://t.example.test/{z}/{x}/{y}.png"), "heatmap2DVisible" to true))
    assertEquals(1.0, map.property(layer2D, "raster-opacity"))
    // Brightness -0.2 reads back as min 0.0 and max 0.8, contrast 0.9 as 0.5, and the null
    // saturation as 0.28. The values are rounded to nine decimals to absorb floating-point error.
    map.set("heatmap2DOpacity" to 0.4, "heatmap2DBrightness" to -0.2, "heatmap2DContrast" to 0.9, "heatmap2DSaturation" to null)
    assertEquals(
      listOf(0.4, 0.0, 0.8, 0.5, 0.28),
      listOf("raster-opacity", "raster-brightness-min", "raster-brightness-max", "raster-contrast", "raster-saturation")
        .map { map.property(layer2D, it) as Double }.map { Math.round(it * 1e9) / 1e9 }
    )
    map.set("heatmap2DVisible" to false)
    // Hiding the 2D heatmap removes the layer rather than zeroing its opacity.
    assertFalse(map.style.styleLayerExists(layer2D))
  }

  @Test
  fun mapRequestsGetTheTiandituKeyOrTheAuthorization() {
    // The blank key is left out, so the pool holds k0, k1 and k2. The spaces around the token are
    // trimmed.
    val map = MapHost(mapOf("serverUrl" to "http://127.0.0.1:4011", "authToken" to " tok ", "tiandituKeys" to listOf("k0", " ", "k1", "k2")))
    // Passes a request through the interceptor and returns the rewritten request.
    fun pass(url: String) = HttpServiceFactory.intercept(HttpRequest.Builder().url(url).headers(hashMapOf("Accept" to "*/*")).build()).request!!
    // Subdomain t4 picks key index 4 mod 3 = 1, so k1 replaces the existing tk.
    assertEquals("https://t4.tianditu.gov.cn/img_w/wmts?x=1&tk=k1", pass("https://t4.tianditu.gov.cn/img_w/wmts?x=1&tk=old").url)
    // Only requests to serverUrl get the Bearer header.
    assertEquals("Bearer tok", pass("http://127.0.0.1:4011/styles/a.json").headers["Authorization"])
    val other = pass("https://tiles.example.test/a.png")
    assertEquals("https://tiles.example.test/a.png" to null, other.url to other.headers["Authorization"])
    // A host that is not a TianDiTu subdomain keeps its key.
    assertEquals("https://www.tianditu.gov.cn/a?tk=old", pass("https://www.tianditu.gov.cn/a?tk=old").url)
    map.set("authToken" to "  ")
    // A blank token sends no Authorization header.
    assertNull(pass("http://127.0.0.1:4011/styles/a.json").headers["Authorization"])
  }

  @Test
  fun keyPoolCoolsFailedKeysAndParsesSubdomains() {
    val pool = TianDiTuKeyPool(listOf("a", "b", "c"), cooldownMillis = 1_000)
    // Subdomain 5 over three keys picks index 5 mod 3 = 2, which is c.
    assertEquals("c", pool.keyFor(5, now = 0))
    pool.markUnhealthy("c", now = 0)
    // While c cools down, the next healthy key is taken, wrapping round to a.
    assertEquals("a", pool.keyFor(5, now = 10))
    // At 1000 ms the cooldown has run out, and c is used again.
    assertEquals("c", pool.keyFor(5, now = 1_000))
    listOf("a", "b").forEach { pool.markUnhealthy(it, now = 0) }
    pool.markUnhealthy("c", now = 0)
    // With every key cooling, the pool falls back to the plain index choice, 2 mod 3, which is c.
    assertEquals("c", pool.keyFor(2, now = 10))
    // The index is read from t followed by digits, so t3 and t03 both give 3. t10, tx and a bare t
    // give null.
    assertEquals(listOf(3, 3, null, null, null), listOf("t3", "t03", "t10", "tx", "t").map(TianDiTuKeyPool::subdomainIndex))
  }
}
