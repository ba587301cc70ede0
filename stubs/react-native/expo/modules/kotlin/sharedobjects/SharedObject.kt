// Stand-in for Expo's SharedObject: a native object that JavaScript holds by reference. The host
// hands it to JavaScript as {"sharedObjectId": n} and takes that form back as the object.
package expo.modules.kotlin.sharedobjects

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

open class SharedObject {
  companion object {
    private val objects = ConcurrentHashMap<Int, SharedObject>()
    private val ids = ConcurrentHashMap<SharedObject, Int>()
    private val next = AtomicInteger(1)

    fun idOf(sharedObject: SharedObject): Int =
      ids.getOrPut(sharedObject) { next.getAndIncrement().also { objects[it] = sharedObject } }

    fun find(id: Int): SharedObject? = objects[id]
  }
}
