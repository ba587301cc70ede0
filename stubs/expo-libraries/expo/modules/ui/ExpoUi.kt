// Stand-in for @expo/ui's compose helpers (need Expo's native runtime, not built here): the scope
// children compose in, colours from JavaScript, and the modifiers JavaScript describes as
// {"$type": ..., ...}: padding (all, horizontal, vertical), size (width, height), fillMaxWidth,
// alpha and clickable (sends "onModifierClick" with the modifier's id). Unknown types are skipped.
package expo.modules.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.AppContext

class UIComposableScope(val columnScope: ColumnScope? = null)

fun getComposeOrNull(color: android.graphics.Color?): Color? = color?.let { Color(it.toArgb()) }

object ModifierRegistry {
  fun applyModifiers(
    modifiers: List<Map<String, Dynamic>>,
    appContext: AppContext,
    composableScope: UIComposableScope,
    globalEventDispatcher: (String, Map<String, Any?>) -> Unit,
  ): Modifier = modifiers.fold(Modifier as Modifier) { modifier, description ->
    fun number(key: String) = description[key]?.takeUnless { it.isNull }?.asDouble()?.toFloat()
    when (description["\$type"]?.asString()) {
      "padding" -> modifier.padding(
        horizontal = (number("horizontal") ?: number("all") ?: 0f).dp,
        vertical = (number("vertical") ?: number("all") ?: 0f).dp,
      )
      "size" -> modifier.size((number("width") ?: 0f).dp, (number("height") ?: 0f).dp)
      "fillMaxWidth" -> modifier.fillMaxWidth()
      "alpha" -> modifier.alpha(number("alpha") ?: 1f)
      "clickable" -> modifier.clickable {
        globalEventDispatcher("onModifierClick", mapOf("id" to description["id"]?.asString()))
      }
      else -> modifier
    }
  }
}
