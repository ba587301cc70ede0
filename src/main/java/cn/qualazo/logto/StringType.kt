/*
 * Two equivalent suppliers of the non-null String KType, one an object and one a lambda.
 */
package cn.qualazo.logto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}

internal val stringType: () -> KType = { typeOf<String>() }
