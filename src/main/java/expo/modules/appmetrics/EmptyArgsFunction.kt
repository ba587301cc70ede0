/*
 * A function object that ignores its argument array and always returns null.
 */
package expo.modules.appmetrics

class EmptyArgsFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? = null
}
