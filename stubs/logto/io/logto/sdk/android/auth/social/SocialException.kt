// Stand-in for the Logto Android SDK's social sign-in error.
package io.logto.sdk.android.auth.social

class SocialException(message: String) : RuntimeException(message)
