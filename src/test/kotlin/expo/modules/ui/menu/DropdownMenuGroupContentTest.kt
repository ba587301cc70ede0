/*
 * Renders DropdownMenuGroupContent into a ComposeView in MainActivity with native Robolectric
 * graphics and reads pixels back. The draw helper records the child scope and the theme's default
 * group colour from inside the composition. look() reduces each bitmap to the centre colour and
 * whether two left-side corners are transparent, and the tests compare that against the props
 * given.
 */
package expo.modules.ui.menu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import cn.qualazo.app.android.AppHost
import cn.qualazo.app.android.MainApplication
import com.facebook.react.bridge.DynamicFromObject
import expo.modules.kotlin.views.FunctionalComposableScope
import expo.modules.ui.UIComposableScope
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes view.draw produce real pixels, which look() relies on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DropdownMenuGroupContentTest {
  /**
   * Set from inside the group's content lambda, so it is null until composition has run the
   * children.
   */
  private var childScope: UIComposableScope? = null
  /**
   * Read during composition because MenuDefaults colours resolve against the current theme, which
   * is only available there.
   */
  private var defaultColor = 0

  /** Composes the group in MainActivity as the host does, and draws it. */
  private fun draw(props: DropdownMenuGroupProps): Bitmap {
    val activity = AppHost.start()
    val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
    // The event callback ignores everything; only the content lambda matters here.
    val scope = FunctionalComposableScope(host.appContext, UIComposableScope(), { _, _ -> }) { child ->
      childScope = child
      defaultColor = MenuDefaults.groupStandardContainerColor.toArgb()
      Text("Copy")
    }
    val view = ComposeView(activity).apply { setContent { scope.DropdownMenuGroupContent(props) } }
    activity.setContentView(view)
    // Idling the main looper for 100 ms of shadow time lets composition, measure and layout run,
    // so the view has a size before the bitmap is made.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // The bitmap takes the laid-out size of the view, so it matches what was composed.
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
  }

  /** The container colour at the centre, and whether the top-left and bottom-left corners are cut round. */
  private fun Bitmap.look() = Triple(getPixel(width / 2, height / 2), getPixel(3, 3) == 0, getPixel(3, height - 4) == 0)

  @Test
  fun composesTheGroupFromItsProps() {
    val red = Color.rgb(200, 40, 40)
    // Modifiers arrive as maps of Dynamic values, as they would from JavaScript, here padding of 8
    // on all sides.
    val padding = mapOf("\$type" to DynamicFromObject("padding"), "all" to DynamicFromObject(8.0))
    val group = draw(
      DropdownMenuGroupProps(MenuShapePosition(0, 2), Color.valueOf(red), tonalElevation = 2f, shadowElevation = 6f, modifiers = listOf(padding))
    )
    // The first of two groups: round at the top, nearly square at the bottom.
    assertEquals(Triple(red, true, false), group.look())
    // A non-null columnScope shows the children were composed inside the group's column.
    assertTrue(childScope?.columnScope != null)
  }

  @Test
  fun withoutAPositionOrColourTheMenuDefaultsApply() {
    val defaults = draw(DropdownMenuGroupProps()).look()
    // With no position the group is treated as a lone group, so both corners come out round.
    assertEquals(Triple(defaultColor, true, true), defaults)
    // The last of two groups is round at the bottom instead.
    assertEquals(Triple(defaultColor, false, true), draw(DropdownMenuGroupProps(MenuShapePosition(1, 2))).look())
  }
}
