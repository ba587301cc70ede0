/*
 * Supplies, on each call, the reflective KType of a nullable String.
 */
package cn.qualazo.logto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val nullableStringType: () -> KType = { typeOf<String?>() }
