package expo.modules.dailysyncnativemap

import kotlin.math.max
import kotlin.math.min

object HeatmapTerrain {
    const val DEFAULT_URL_TEMPLATE = "https://terrain.example/tiles/elevation/{z}/{x}/{y}.png"
    private const val DLVT_ZOOM = 14
    const val TILE_PIXELS = 256
    const val EXAGGERATION = 1.1f
    const val BYTES_PER_TILE = TILE_PIXELS * TILE_PIXELS * 4

    var urlTemplate: String = DEFAULT_URL_TEMPLATE

    /**
     * Tells a mesh without terrain from one that carries it without decoding its samples: at least
     * 32 bytes with header bytes 8 until 16 all zero means no geometry; shorter input counts as geometry.
     */
    fun hasGeometry(bytes: ByteArray): Boolean {
        if (bytes.size < 32) return true
        return (8 until 16).any { bytes[it] != 0.toByte() }
    }

    /** The DEM sampling zoom, one level below the camera and clamped to z12–z14. */
    fun samplingZoom(cameraZoom: Double) = min(DLVT_ZOOM, max(12, cameraZoom.toInt() - 1))

    /** Sorted DEM tile keys covering each z14 tile and its eight neighbours at the sampling zoom. */
    fun keys(dlvtTiles: List<HeatmapTile>, zoom: Int): List<String> {
        require(zoom in 12..DLVT_ZOOM) { "unsupported sampling zoom $zoom" }
        val shift = DLVT_ZOOM - zoom
        val keys = HashSet<String>(dlvtTiles.size * 9)
        for (tile in dlvtTiles) for (dy in -1..1) for (dx in -1..1) {
            keys += "$zoom/${(tile.x + dx) shr shift}/${(tile.y + dy) shr shift}"
        }
        return keys.sorted()
    }

    fun url(key: String): String {
        val parts = key.split('/')
        require(parts.size == 3) { "malformed DEM key $key" }
        return urlTemplate.replace("{z}", parts[0]).replace("{x}", parts[1]).replace("{y}", parts[2])
    }

    /** Decodes Terrarium-encoded pixels to elevations in metres. */
    fun decodeTerrarium(rgba: IntArray): FloatArray {
        require(rgba.size == TILE_PIXELS * TILE_PIXELS) { "expected a 256x256 tile" }
        return FloatArray(rgba.size) { i ->
            val p = rgba[i]
            (p shr 16 and 0xFF) * 256 + (p shr 8 and 0xFF) + (p and 0xFF) / 256.0f - 32_768f
        }
    }
}
