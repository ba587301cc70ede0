/*
 * Exposes WeChat Pay to JavaScript as an Expo module with two async functions.
 * isWechatPayAvailable only probes the installed WeChat. requestPay validates fields, registers
 * and checks WeChat on the main thread, and saves the app ID to private preferences. It then sends
 * a PayReq and suspends on WechatPayResultStore until resolve, reject or cancellation ends it, so
 * only one payment can be pending at once.
 */
package cn.qualazo.wechatpay

import android.content.Context

import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class DailySyncWechatPayModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DailySyncWechatPay")

    AsyncFunction("isWechatPayAvailable") {
      val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      // A null app ID is passed here, and no registration happens in this function.
      val api = WXAPIFactory.createWXAPI(context, null, false)
      // Minimum WeChat API level that supports payments
      api.isWXAppInstalled && api.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT
    }

    AsyncFunction("requestPay") Coroutine { request: WechatPayRequestRecord ->
      validate(request)
      withContext(Dispatchers.Main) {
        val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
        // registerApp must succeed before any install or version check; a false return fails the
        // call with an exception.
        val api = WXAPIFactory.createWXAPI(context, request.appId, true)
        if (!api.registerApp(request.appId)) {
          throw WechatPayException("微信 AppID 注册失败")
        }
        if (!api.isWXAppInstalled) {
          throw WechatPayException("未安装微信")
        }
        if (api.wxAppSupportAPI < Build.PAY_SUPPORTED_SDK_INT) {
          throw WechatPayException("当前微信版本不支持支付")
        }

        context
          .getSharedPreferences(WECHAT_PAY_PREFERENCES, Context.MODE_PRIVATE)
          .edit()
          .putString(WECHAT_PAY_APP_ID_KEY, request.appId)
          .apply()

        // Suspends until the pay result is delivered through WechatPayResultStore
        suspendCancellableCoroutine<Map<String, Any?>> { continuation ->
          if (!WechatPayResultStore.begin(continuation)) {
            // This fails only the new call and leaves the earlier pending payment waiting.
            continuation.resumeWithException(WechatPayException("已有微信支付正在进行"))
            return@suspendCancellableCoroutine
          }

          val payRequest = PayReq().apply {
            appId = request.appId
            partnerId = request.partnerId
            prepayId = request.prepayId
            packageValue = request.packageValue
            nonceStr = request.nonceStr
            timeStamp = request.timeStamp
            sign = request.sign
          }

          // A false return means no result will come, so reject frees the store slot. Otherwise
          // the coroutine stays suspended.
          val accepted = api.sendReq(payRequest)
          if (!accepted) {
            WechatPayResultStore.reject(WechatPayException("微信支付拉起失败"))
          }
        }
      }
    }
  }

  /**
   * Throws on the first blank field among all seven, then requires packageValue to be exactly
   * Sign=WXPay. For example, an empty nonceStr fails with the incomplete-parameters message.
   */
  private fun validate(request: WechatPayRequestRecord) {
    listOf(
      request.appId,
      request.partnerId,
      request.prepayId,
      request.packageValue,
      request.nonceStr,
      request.timeStamp,
      request.sign,
    ).forEach { value ->
      if (value.isBlank()) throw WechatPayException("微信支付参数不完整")
    }
    if (request.packageValue != "Sign=WXPay") throw WechatPayException("微信支付 packageValue 无效")
  }
}
