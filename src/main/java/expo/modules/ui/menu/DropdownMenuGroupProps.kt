/*
 * Holds the values a dropdown menu group is drawn with, where a null field keeps its MenuDefaults
 * value.
 */
package expo.modules.ui.menu

import android.graphics.Color

import com.facebook.react.bridge.Dynamic

import expo.modules.kotlin.views.ComposeProps
import expo.modules.kotlin.views.OptimizedComposeProps

@OptimizedComposeProps
data class DropdownMenuGroupProps(
  val shapes: MenuShapePosition? = null,
  val containerColor: Color? = null,
  val tonalElevation: Float? = null,
  val shadowElevation: Float? = null,
  val modifiers: List<Map<String, Dynamic>> = listOf()
) : ComposeProps
