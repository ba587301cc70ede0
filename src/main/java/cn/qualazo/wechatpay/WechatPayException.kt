/*
 * The error type thrown to JavaScript when payment setup or sending fails.
 */
package cn.qualazo.wechatpay

import expo.modules.kotlin.exception.CodedException

class WechatPayException(message: String) : CodedException(message)
