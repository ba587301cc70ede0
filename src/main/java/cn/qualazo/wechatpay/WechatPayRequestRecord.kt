/*
 * Carries the seven WeChat pay parameters read from the JavaScript request object.
 */
package cn.qualazo.wechatpay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * An omitted field keeps its empty default, which validate rejects.
 */
class WechatPayRequestRecord : Record {
  @Field
  var appId: String = ""

  @Field
  var partnerId: String = ""

  @Field
  var prepayId: String = ""

  @Field
  var packageValue: String = ""

  @Field
  var nonceStr: String = ""

  @Field
  var timeStamp: String = ""

  @Field
  var sign: String = ""
}
