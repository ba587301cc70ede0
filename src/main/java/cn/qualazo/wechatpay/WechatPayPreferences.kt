/*
 * Names the preferences file and key where requestPay stores the app ID.
 */
package cn.qualazo.wechatpay

const val WECHAT_PAY_APP_ID_KEY = "app_id"
const val WECHAT_PAY_PREFERENCES = "dailysync_wechat_pay"
