// Stand-in for Expo's view events: a view's event property sends its payload, under the
// property's name, to the host, which delivers only the events the view definition declares.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback<T> {
  operator fun invoke(arg: T)
}

class ViewEventDelegate {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): ViewEventCallback<Map<String, Any>> =
    ViewEventCallback { payload -> thisRef.appContext.dispatchViewEvent(thisRef, property.name, payload) }
}

/** A view's event property with a map payload: `val onChange by EventDispatcher()`. */
@Suppress("FunctionName")
fun ExpoView.EventDispatcher() = ViewEventDelegate()
