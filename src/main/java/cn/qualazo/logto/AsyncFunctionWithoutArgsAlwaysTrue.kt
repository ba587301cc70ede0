/*
 * Function object that ignores its argument array and always returns true.
 */
package cn.qualazo.logto

internal class AsyncFunctionWithoutArgsAlwaysTrue : (Array<Any?>) -> Any {
  override fun invoke(it: Array<Any?>): Any = true
}
