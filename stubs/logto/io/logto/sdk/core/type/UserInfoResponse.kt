// Stand-in for the Logto SDK core's user info.
package io.logto.sdk.core.type

data class UserInfoResponse(val sub: String, val username: String?)
