/*
 * Receives WeChat Pay callback intents and turns each outcome into a result map passed to
 * WechatPayResultStore.resolve. Both onCreate and onNewIntent go through handleWechatIntent. That
 * method reads the saved app ID, builds an IWXAPI and hands it the intent with this activity as
 * the event handler. Failure paths resolve with status "failed" and error code -1. Every path that
 * resolves a result also finishes the activity.
 */
package cn.qualazo.app.android.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.qualazo.wechatpay.WECHAT_PAY_APP_ID_KEY
import cn.qualazo.wechatpay.WECHAT_PAY_PREFERENCES
import cn.qualazo.wechatpay.WechatPayResultStore
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this callback rather than the
        // one that first launched the activity.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        // Responses other than a payment finish the activity without resolving any result.
        if (resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) {
            finish()
            return
        }

        WechatPayResultStore.resolve(
            mapOf(
                "status" to when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> "returned"
                    BaseResp.ErrCode.ERR_USER_CANCEL -> "cancelled"
                    else -> "failed"
                },
                "errorCode" to resp.errCode,
                "errorMessage" to (resp.errStr ?: "")
            )
        )
        finish()
    }

    private fun handleWechatIntent(callbackIntent: Intent) {
        val appId = getSharedPreferences(WECHAT_PAY_PREFERENCES, MODE_PRIVATE).getString(WECHAT_PAY_APP_ID_KEY, null)
        if (appId.isNullOrBlank()) {
            WechatPayResultStore.resolve(
                mapOf(
                    "status" to "failed",
                    "errorCode" to -1,
                    "errorMessage" to "缺少微信支付 AppID"
                )
            )
            finish()
            return
        }

        val api: IWXAPI = WXAPIFactory.createWXAPI(this, appId, false)
        // When handleIntent returns true, this method neither resolves nor finishes, leaving that
        // to onResp.
        if (!api.handleIntent(callbackIntent, this)) {
            WechatPayResultStore.resolve(
                mapOf(
                    "status" to "failed",
                    "errorCode" to -1,
                    "errorMessage" to "无法解析微信支付返回"
                )
            )
            finish()
        }
    }
}
