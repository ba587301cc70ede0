// Stand-in for React Native's ReactHost with Expo's module registry: Hermes and JSI cannot run on
// the JVM, so this host creates the registered Expo modules, converts JavaScript values to the
// declared Kotlin types, runs async and Coroutine functions on a background queue and settles
// their promises; creates module views, sets their props and passes on their declared events.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JSTypeConverter
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class ReactHost(context: Context, private val moduleClasses: List<Class<out Module>>) {
  val appContext = AppContext(context.applicationContext)
  private val modules = LinkedHashMap<String, ModuleDefinitionData>()
  private val queue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }
  private val scope = CoroutineScope(SupervisorJob() + queue.asCoroutineDispatcher())

  val moduleNames: List<String>
    get() = modules.keys.toList()

  /** Creates the registered modules once, then makes [activity] the current one. */
  fun start(activity: Activity) {
    check(ReactNativeApplicationEntryPoint.loaded) { "React Native is not loaded" }
    if (modules.isEmpty()) {
      moduleClasses.forEach { moduleClass ->
        val module = moduleClass.getDeclaredConstructor().newInstance()
        module.appContext = appContext
        val definition = module.definition()
        modules[definition.name] = definition
        definition.onCreate?.invoke()
        HostLog.add("module ${definition.name}")
      }
    }
    appContext.currentActivity = activity
  }

  fun module(name: String): ModuleDefinitionData =
    modules[name] ?: throw CodedException("ERR_MODULE_NOT_FOUND", "Cannot find native module '$name'", null)

  /** Receives every declared event that a view sends. */
  var viewEventListener: ((View, String, Map<String, Any?>) -> Unit)? = null

  init {
    appContext.viewEventListener = { view, name, payload ->
      val declared = modules.values.firstOrNull { it.view?.viewClass?.isInstance(view) == true }?.view?.events.orEmpty()
      if (name in declared) viewEventListener?.invoke(view, name, payload)
    }
  }

  private fun viewDefinition(moduleName: String) =
    module(moduleName).view ?: throw CodedException("ERR_VIEW_NOT_FOUND", "Module '$moduleName' has no view", null)

  /** Creates the module's view as the host does for a native component. */
  fun createView(moduleName: String, context: Context): View =
    viewDefinition(moduleName).viewClass.java
      .getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, appContext)

  /** Sets props from JavaScript values, in the order given. */
  fun updateProps(moduleName: String, view: View, props: Map<String, Any?>) {
    val definition = viewDefinition(moduleName)
    props.forEach { (name, value) ->
      val prop = definition.props[name] ?: throw CodedException("ERR_PROP_NOT_FOUND", "View has no prop '$name'", null)
      prop.setter(view, JSTypeConverter.convert(value, prop.type))
    }
  }

  /** The view is gone from the JavaScript tree. */
  fun destroyView(moduleName: String, view: View) {
    viewDefinition(moduleName).onViewDestroys?.invoke(view)
  }

  /** Calls an async function with JavaScript values; the future settles as the JS promise would. */
  fun callFunction(moduleName: String, functionName: String, args: List<Any?>): CompletableFuture<Any?> {
    val promise = CompletableFuture<Any?>()
    scope.launch {
      try {
        val function = module(moduleName).functions[functionName]
          ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "Cannot find function '$functionName' in '$moduleName'", null)
        if (args.size > function.argTypes.size) {
          throw CodedException("ERR_INVALID_ARGS_NUMBER", "Received ${args.size} arguments, but ${function.argTypes.size} was expected", null)
        }
        val converted = function.argTypes.mapIndexed { index, type -> JSTypeConverter.convert(args.getOrNull(index), type) }
        promise.complete(JSTypeConverter.toJS(function.body(converted.toTypedArray()).takeUnless { it == Unit }))
      } catch (error: Throwable) {
        promise.completeExceptionally(CodedException.of(error))
      }
    }
    return promise
  }
}
