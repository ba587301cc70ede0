/*
 * Converts longitude and latitude to Web-Mercator coordinates measured from a fixed anchor, then
 * projects them to screen pixels. composeMvp scales anchor-relative unit coordinates to world
 * pixels for a zoom and then applies the supplied column-major projection. projectToScreen uses
 * that matrix.
 */
package expo.modules.dailysyncnativemap

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

object HeatmapProjection {
    const val TILE_SIZE = 512.0
    const val ANCHOR_U = 0.8026123046875
    const val ANCHOR_V = 0.3984375

    fun anchorLongitude(): Double = ANCHOR_U * 360.0 - 180.0

    /**
     * Inverse Mercator: a v of 0.5 gives latitude 0, and a smaller v lies further north.
     */
    fun anchorLatitude(): Double = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * ANCHOR_V))))

    /**
     * Doubles with each zoom level, so zoom 2 gives 512 × 4 = 2048.
     */
    fun worldSize(zoom: Double): Double = TILE_SIZE * 2.0.pow(zoom)

    /** Web-Mercator position relative to the anchor, in world units of 1. */
    fun relativeMercator(longitude: Double, latitude: Double): Pair<Double, Double> {
        val phi = Math.toRadians(latitude)
        val y = (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0
        return Pair(
            (longitude + 180.0) / 360.0 - ANCHOR_U,
            y - ANCHOR_V
        )
    }

    /**
     * Scales unit coordinates by worldSize and adds the anchor's world position. z passes through
     * unscaled, so altitude stays in metres.
     */
    fun anchorMatrix(worldSize: Double): DoubleArray {
        val matrix = DoubleArray(16)
        matrix[0] = worldSize
        matrix[5] = worldSize
        matrix[10] = 1.0
        matrix[12] = ANCHOR_U * worldSize
        matrix[13] = ANCHOR_V * worldSize
        matrix[15] = 1.0
        return matrix
    }

    /** Column-major 4x4 product a × b. */
    fun multiply(a: DoubleArray, b: DoubleArray): DoubleArray {
        require(a.size == 16 && b.size == 16) { "expected two 4x4 matrices" }
        val result = DoubleArray(16)
        for (column in 0 until 4) {
            for (row in 0 until 4) {
                var value = 0.0
                for (index in 0 until 4) {
                    value += a[index * 4 + row] * b[column * 4 + index]
                }
                result[column * 4 + row] = value
            }
        }
        return result
    }

    /** Screen position of an anchor-relative point, or null when it lies behind the camera. */
    fun projectToScreen(
        mvp: DoubleArray,
        relX: Double,
        relY: Double,
        altMetres: Double,
        viewportWidth: Double,
        viewportHeight: Double,
    ): Pair<Double, Double>? {
        val x = mvp[0] * relX + mvp[4] * relY + mvp[8] * altMetres + mvp[12]
        val y = mvp[1] * relX + mvp[5] * relY + mvp[9] * altMetres + mvp[13]
        val w = mvp[3] * relX + mvp[7] * relY + mvp[11] * altMetres + mvp[15]
        // A near-zero or negative w means the point is at or behind the eye.
        if (w <= 1e-9) return null
        // Converts to pixels with y flipped: an x/w of 0 lands at half the width, and a y/w of 1
        // lands at the top edge.
        return Pair(
            (x / w * 0.5 + 0.5) * viewportWidth,
            (0.5 - y / w * 0.5) * viewportHeight
        )
    }

    /**
     * The projection list must hold 16 values, or multiply throws.
     */
    fun composeMvp(projectionMatrix: List<Double>, zoom: Double): DoubleArray =
        multiply(projectionMatrix.toDoubleArray(), anchorMatrix(worldSize(zoom)))
}
