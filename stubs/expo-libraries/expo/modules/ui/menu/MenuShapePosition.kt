// Stand-in for @expo/ui's menu group position: where a group stands among the menu's groups.
package expo.modules.ui.menu

data class MenuShapePosition(val index: Int, val count: Int)
