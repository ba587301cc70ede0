// Stand-in for Expo's compose view support (needs Expo's native runtime, not built here): the
// scope a functional composable runs in, with the app context, the scope it sits in, the dispatcher
// its modifiers send events through, and its children; and the props marker types.
package expo.modules.kotlin.views

import androidx.compose.runtime.Composable
import expo.modules.kotlin.AppContext
import expo.modules.ui.UIComposableScope

interface ComposeProps

@Target(AnnotationTarget.CLASS)
annotation class OptimizedComposeProps

class FunctionalComposableScope(
  val appContext: AppContext,
  val composableScope: UIComposableScope,
  val globalEventDispatcher: (String, Map<String, Any?>) -> Unit,
  private val children: @Composable (UIComposableScope) -> Unit,
) {
  @Composable
  fun Children(scope: UIComposableScope) = children(scope)
}
