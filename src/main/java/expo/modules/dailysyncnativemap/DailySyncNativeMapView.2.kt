package expo.modules.dailysyncnativemap

private const val PALETTE_STOPS = 7
private const val PALETTE_BUCKETS = 4
private const val PALETTE_SIZE = 35

/** Parses the first six hex digits of a `#RRGGBB`-style color, ignoring surrounding whitespace. */
private fun parseHexColor(hex: String): Int? {
    val digits = hex.trim().removePrefix("#")
    if (digits.length < 6) return null
    return digits.substring(0, 6).toIntOrNull(16)
}

/** The first [PALETTE_STOPS] colors of a ramp, or null if there are fewer or any is not a hex color. */
private fun packPaletteStops(stops: List<*>?): IntArray? {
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
    packPaletteStops(palette["single"] as? List<*>)?.copyInto(packed, 0)
    val multicolor = palette["multicolor"] as? List<*> ?: return packed
    val buckets = Array(PALETTE_BUCKETS) { index -> packPaletteStops(multicolor.getOrNull(index) as? List<*>) }
    if (buckets.any { it == null }) return packed
    buckets.forEachIndexed { index, stops ->
        stops!!.copyInto(packed, index * PALETTE_STOPS + PALETTE_STOPS)
    }
    return packed
}
