// Stand-in for the Logto Android SDK (a sign-in service's client, not served by the registries
// here): the callback that carries a result or an error. T is declared out because the app hands
// a Completion<X> where one for X? is asked for, and the reverse nowhere.
package io.logto.sdk.android.completion

fun interface Completion<E, out T> {
  fun onComplete(throwable: E?, result: @UnsafeVariance T?)
}
