/*
 * Supplies the KType for a nullable String; typeOf keeps the nullability marker.
 */
package expo.modules.appmetrics

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableStringType : (() -> KType) {
    override fun invoke(): KType = typeOf<String?>()
}
