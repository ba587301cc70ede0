/*
 * Returns the KType for String? whenever invoked, the same as NullableStringTypeFirst.
 */
package cn.qualazo.logto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableStringTypeSecond : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
