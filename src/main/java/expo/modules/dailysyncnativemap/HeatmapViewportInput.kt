/*
 * Immutable camera snapshot; data-class equality lets the planner skip an unchanged viewport.
 */
package expo.modules.dailysyncnativemap

data class HeatmapViewportInput(val zoom: Double, val west: Double, val south: Double, val east: Double, val north: Double, val centerLon: Double, val centerLat: Double, val pitch: Double, val viewportHeight: Double, val bearing: Double = 0.0)
