// Stand-in for the Logto Android SDK: the callback of an operation without a result.
package io.logto.sdk.android.completion

fun interface EmptyCompletion<E> {
  fun onComplete(throwable: E?)
}
