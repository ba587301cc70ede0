// Stand-in for the Logto Android SDK's WeChat result activity: WeChat calls back into the app's
// wxapi.WXEntryActivity, which inherits this. It reads the callback through the WeChat SDK and
// closes.
package io.logto.sdk.android.auth.social.wechat

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

open class WechatSocialResultActivity : Activity(), IWXAPIEventHandler {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (!WXAPIFactory.createWXAPI(this, null, false).handleIntent(intent, this)) finish()
  }

  override fun onReq(req: BaseReq) = finish()

  override fun onResp(resp: BaseResp) = finish()
}
