// Stand-in for React Native's Dynamic: a JavaScript value whose type is read at run time.
package com.facebook.react.bridge

interface Dynamic {
  val isNull: Boolean

  fun asDouble(): Double

  fun asString(): String
}

/** A Dynamic over a plain value (number, string, null). */
class DynamicFromObject(private val value: Any?) : Dynamic {
  override val isNull: Boolean
    get() = value == null

  override fun asDouble(): Double = (value as Number).toDouble()

  override fun asString(): String = value as String
}
