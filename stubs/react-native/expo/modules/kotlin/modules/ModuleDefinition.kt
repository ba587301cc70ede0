// Stand-in for Expo's module definition DSL: Name, OnCreate, AsyncFunction and View (Events, Prop,
// OnViewDestroys), collected into the data the host runs. Argument types are kept so the host can convert JavaScript values.
package expo.modules.kotlin.modules

import android.view.View
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AsyncFunctionData(val argTypes: List<KType>, val body: suspend (Array<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val onCreate: (() -> Unit)?,
  val functions: Map<String, AsyncFunctionData>,
  val view: ViewDefinitionData?,
)

class PropData(val type: KType, val setter: (View, Any?) -> Unit)

class ViewDefinitionData(
  val viewClass: KClass<out View>,
  val props: Map<String, PropData>,
  val events: Set<String>,
  val onViewDestroys: ((View) -> Unit)?,
)

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  val props = LinkedHashMap<String, PropData>()
  private val events = LinkedHashSet<String>()
  private var onViewDestroys: ((View) -> Unit)? = null

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  fun OnViewDestroys(body: (T) -> Unit) {
    onViewDestroys = { body(it as T) }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, crossinline body: (view: T, value: P) -> Unit) {
    props[name] = PropData(typeOf<P>()) { view, value -> body(view as T, value as P) }
  }

  fun build() = ViewDefinitionData(viewClass, props, events, onViewDestroys)
}

class AsyncFunctionBuilder(val definition: ModuleDefinitionBuilder, val name: String) {
  // A member, so a lambda without parameters resolves here before the extensions with arguments.
  infix fun <R> Coroutine(body: suspend () -> R) = register(emptyList()) { body() }

  fun register(argTypes: List<KType>, body: suspend (Array<Any?>) -> Any?) {
    definition.functions[name] = AsyncFunctionData(argTypes, body)
  }
}

class ModuleDefinitionBuilder {
  private var name: String? = null
  private var onCreate: (() -> Unit)? = null
  private var view: ViewDefinitionData? = null
  val functions = LinkedHashMap<String, AsyncFunctionData>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block).build()
  }

  fun <R> AsyncFunction(name: String, body: () -> R) =
    AsyncFunction(name).register(emptyList()) { body() }

  // Functions with arguments are member extensions, so a lambda without parameters resolves to the
  // member above first.
  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    AsyncFunction(name).register(listOf(typeOf<P0>())) { body(it[0] as P0) }

  /**
   * No AsyncFunction form here takes more than two arguments, while Expo's own DSL has overloads
   * for up to eight, so a definition with three or more plain arguments does not compile against
   * this stub.
   */
  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R
  ) = AsyncFunction(name).register(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  // Coroutine forms with arguments, for AsyncFunction("name") Coroutine { a: A, ... -> }.
  @Suppress("UNCHECKED_CAST")
  inline infix fun <reified P0, R> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) =
    register(listOf(typeOf<P0>())) { body(it[0] as P0) }

  @Suppress("UNCHECKED_CAST")
  inline infix fun <reified P0, reified P1, R> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0, P1) -> R) =
    register(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  @Suppress("UNCHECKED_CAST")
  inline infix fun <reified P0, reified P1, reified P2, R> AsyncFunctionBuilder.Coroutine(
    crossinline body: suspend (P0, P1, P2) -> R
  ) = register(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  /**
   * The Coroutine forms stop at four arguments, while Expo's own DSL accepts up to eight.
   */
  @Suppress("UNCHECKED_CAST")
  inline infix fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunctionBuilder.Coroutine(
    crossinline body: suspend (P0, P1, P2, P3) -> R
  ) = register(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  fun build() = ModuleDefinitionData(
    requireNotNull(name) { "Module definition has no Name" },
    onCreate,
    functions,
    view,
  )
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
