/*
 * Declares an activity that adds nothing to the SDK's WechatSocialResultActivity.
 */
package cn.qualazo.app.android.wxapi

import io.logto.sdk.android.auth.social.wechat.WechatSocialResultActivity

class WXEntryActivity : WechatSocialResultActivity()
