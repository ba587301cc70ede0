/*
 * Draws a Material 3 dropdown menu group from its props, using the MenuDefaults value for each
 * prop left null, and renders the children inside the group's column scope.
 */
package expo.modules.ui.menu

import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import expo.modules.kotlin.views.FunctionalComposableScope
import expo.modules.ui.ModifierRegistry
import expo.modules.ui.UIComposableScope
import expo.modules.ui.getComposeOrNull

@Composable
fun FunctionalComposableScope.DropdownMenuGroupContent(props: DropdownMenuGroupProps) {
  // A given position passes its index and count to groupShape, and without a position the default
  // group shapes apply.
  val menuShapes = props.shapes?.let { MenuDefaults.groupShape(it.index, it.count) } ?: MenuDefaults.groupShapes()
  val modifier = ModifierRegistry.applyModifiers(
    props.modifiers, appContext, composableScope, globalEventDispatcher
  )
  // When getComposeOrNull yields null, the standard group container color is used.
  val groupStandardContainerColor = getComposeOrNull(props.containerColor) ?: MenuDefaults.groupStandardContainerColor
  // Elevations arrive as plain floats and become dp, so 4f means 4.dp.
  val tonalElevation = props.tonalElevation?.dp ?: MenuDefaults.TonalElevation
  val shadowElevation = props.shadowElevation?.dp ?: MenuDefaults.ShadowElevation
  DropdownMenuGroup(menuShapes, modifier = modifier, containerColor = groupStandardContainerColor, tonalElevation = tonalElevation, shadowElevation = shadowElevation) {
    // Children are rendered with the group's column scope
    Children(UIComposableScope(columnScope = this))
  }
}
