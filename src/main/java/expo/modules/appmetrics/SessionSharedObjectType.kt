/*
 * Singleton function that returns the reflected KType of SessionSharedObject each time it is
 * invoked.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SessionSharedObjectType : (() -> KType) {
    override fun invoke(): KType = typeOf<SessionSharedObject>()
}
