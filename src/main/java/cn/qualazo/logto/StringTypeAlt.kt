package cn.qualazo.logto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the KType of non-null String each time it is invoked.
 */
internal object StringTypeAlt : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
