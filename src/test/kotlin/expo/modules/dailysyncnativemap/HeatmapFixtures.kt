/*
 * Builds heatmap test data on disk and serves it through TileServer. It writes zoom-14 DLVT tiles
 * on a 17 by 17 grid and zoom-13 DEM PNGs on an 11 by 11 grid into two temporary directories given
 * to the server. Tests use props to point a map at the server with a valid token, and call
 * writeTile or writeDem to replace individual fixtures. Each instance must be closed to stop the
 * server.
 */
package expo.modules.dailysyncnativemap

import android.util.Base64
import cn.qualazo.tileserver.TileServer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONObject

/** The tile server stand-in on a free port, with DLVT tiles around Shanghai and Terrarium DEM tiles. */
class HeatmapFixtures : AutoCloseable {
  val tiles: Path = Files.createTempDirectory("tiles")
  val dem: Path = Files.createTempDirectory("dem")
  /**
   * Port 0 asks for a free port, so tests read the address from url().
   */
  val server = TileServer(0, tiles, dem)

  init {
    for (x in 13712..13728) for (y in 6686..6702) writeTile(x, y, dlvt(x, y))
    for (x in 6855..6865) for (y in 3342..3352) writeDem(13, x, y, png(256))
  }

  fun writeTile(x: Int, y: Int, bytes: ByteArray) {
    // Tiles are laid out as 14/x/y.dlvt, and a later write to the same x and y replaces the
    // earlier tile.
    Files.createDirectories(tiles.resolve("14/$x"))
    Files.write(tiles.resolve("14/$x/$y.dlvt"), bytes)
  }

  fun writeDem(z: Int, x: Int, y: Int, bytes: ByteArray) {
    Files.createDirectories(dem.resolve("$z/$x"))
    Files.write(dem.resolve("$z/$x/$y.png"), bytes)
  }

  val props
    get() = mapOf(
      "serverUrl" to server.url(), "queryParams" to "layer=all", "authToken" to token("u1"),
      "zoom" to 14, "centerCoordinate" to listOf(121.47, 31.23),
    )

  override fun close() = server.close()

  companion object {
    /** A DLVT tile: magic, vertex and path counts at 8 and 12, zoom, x and y at 16, 20 and 24. */
    fun dlvt(x: Int, y: Int, zoom: Int = 14, magic: String = "DLVT"): ByteArray =
      ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN).apply {
        put(magic.toByteArray())
        // The absolute puts leave the magic at bytes 0 to 3. Bytes 28 to 47 stay zero.
        putInt(8, 100).putInt(12, 3).putInt(16, zoom).putInt(20, x).putInt(24, y)
      }.array()

    /** A credential token whose payload carries the user and entitlements HeatmapCredentialScope reads. */
    fun token(user: String, nonce: Int = 0): String {
      // The nonce changes only the token text, which gives a renewed token for the same user.
      val payload = JSONObject().put("sub", user).put("scope", "heatmap").put("n", nonce)
        .put("entitlements", JSONObject().put("heatmapRange", "all").put("advancedVisualizations", true))
      val encode = { text: String -> Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
      // Header and payload are unpadded URL-safe Base64 joined by dots, and the third part is
      // literal text.
      return "${encode("{}")}.${encode(payload.toString())}.signature"
    }

    /** A square RGB PNG of one Terrarium height. */
    fun png(size: Int): ByteArray {
      val raw = ByteArrayOutputStream()
      // Each row is a zero filter byte followed by size identical three-byte pixels, and all rows
      // are compressed with the Deflater's zlib format.
      DeflaterOutputStream(raw).use { out -> repeat(size) { out.write(0); repeat(size) { out.write(byteArrayOf(128.toByte(), 100, 0)) } } }
      // The stream opens with the fixed eight-byte file signature ahead of the chunks.
      val png = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
      // A chunk is its data length, its type and data, then a CRC32 over type plus data, all
      // big-endian as ByteBuffer writes by default.
      fun chunk(type: String, data: ByteArray) {
        val body = type.toByteArray() + data
        png.write(ByteBuffer.allocate(4).putInt(data.size).array())
        png.write(body)
        png.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(body) }.value.toInt()).array())
      }
      // Width and height both equal size, matching the rows written above.
      chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(byteArrayOf(8, 2, 0, 0, 0)).array())
      chunk("IDAT", raw.toByteArray())
      chunk("IEND", ByteArray(0))
      return png.toByteArray()
    }
  }
}
