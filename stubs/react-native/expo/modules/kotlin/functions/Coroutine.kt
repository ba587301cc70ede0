// Stand-in for Expo's Coroutine async functions: suspend bodies that the host runs in its
// coroutine scope. The form without arguments is AsyncFunctionBuilder's member.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import kotlin.reflect.typeOf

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
