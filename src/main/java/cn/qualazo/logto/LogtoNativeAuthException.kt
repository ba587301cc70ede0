package cn.qualazo.logto

import expo.modules.kotlin.exception.CodedException

/**
 * Native Logto authentication failure carrying the given message.
 */
internal class LogtoNativeAuthException(message: String) : CodedException(message)
