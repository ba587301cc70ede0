package cn.qualazo.logto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Non-nullable counterpart of nullableStringType, likewise recomputed on each invocation.
 */
internal val stringType: () -> KType = { typeOf<String>() }
