/*
 * Supplies the runtime KType of LogtoNativeConfigRecord each time it is invoked.
 */
package cn.qualazo.logto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object LogtoNativeConfigRecordType : () -> KType {
  override fun invoke(): KType = typeOf<LogtoNativeConfigRecord>()
}
