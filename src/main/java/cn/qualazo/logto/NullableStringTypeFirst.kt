/*
 * Supplies the KType of a nullable String on every invocation.
 */
package cn.qualazo.logto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableStringTypeFirst : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
