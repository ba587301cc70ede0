/*
 * Reports stored Logto credentials as invalid under a fixed error code, wrapping the underlying
 * cause.
 */
package cn.qualazo.logto

import expo.modules.kotlin.exception.CodedException

internal class LogtoCredentialsInvalidException(cause: Throwable) :
    CodedException(
        "ERR_LOGTO_CREDENTIALS_INVALID",
        "Stored Logto credentials are no longer valid.",
        cause
    )
