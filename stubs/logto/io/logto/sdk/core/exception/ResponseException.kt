// Stand-in for the Logto SDK core's HTTP error: the body the sign-in service answered with.
package io.logto.sdk.core.exception

class ResponseException(message: String, val responseContent: String?) : RuntimeException(message)
