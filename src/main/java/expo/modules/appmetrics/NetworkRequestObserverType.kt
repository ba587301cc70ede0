/*
 * Singleton function that returns the reflected KType of NetworkRequestObserver, so the type can
 * be passed around as a value.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.networkrequests.NetworkRequestObserver
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NetworkRequestObserverType : (() -> KType) {
    override fun invoke(): KType = typeOf<NetworkRequestObserver>()
}
