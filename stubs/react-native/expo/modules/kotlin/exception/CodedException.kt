// Stand-in for Expo's CodedException: an error with the code that JavaScript sees. Without a code
// given, the code is made from the class name (WechatPayException gives ERR_WECHAT_PAY).
package expo.modules.kotlin.exception

open class CodedException(
  private val givenCode: String?,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause) {
  constructor(message: String?) : this(null, message, null)

  val code: String
    get() = givenCode ?: "ERR_" + javaClass.simpleName.removeSuffix("Exception")
      .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
      .uppercase()

  companion object {
    /** What a promise rejects with: coded errors as they are, any other error as ERR_UNEXPECTED. */
    fun of(error: Throwable): CodedException =
      error as? CodedException ?: CodedException("ERR_UNEXPECTED", error.toString(), error)
  }
}
