/*
 * Exercises the WeChat Pay bridge under Robolectric: the checks requestPay makes on its input,
 * isWechatPayAvailable, and how WXPayEntryActivity settles the single payment held in
 * WechatPayResultStore. Each test parks a coroutine in the store through waitForPayment. It then
 * drives the activity with a response object or a bare intent and reads the settled map from the
 * Deferred. AppHost.start runs before every test, and the store is rejected after every test, so a
 * payment left waiting by one test does not make begin refuse the next test's payment.
 */
package cn.qualazo.wechatpay

import android.content.Context
import android.content.Intent
import cn.qualazo.app.android.AppHost
import cn.qualazo.app.android.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DailySyncWechatPayModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  /**
   * A complete set of payment fields; tests build invalid variants by overriding a single entry
   * with the map plus operator.
   */
  private val request = mapOf(
    "appId" to "wx0123456789",
    "partnerId" to "1900000109",
    "prepayId" to "wx201410272009395522657a690389285100",
    "packageValue" to "Sign=WXPay",
    "nonceStr" to "5K8264ILTKCH16CQ2502SI8ZNMTM67VS",
    "timeStamp" to "1412000000",
    "sign" to "C380BEC2BFD727A4B6845133519F3AD6",
  )

  @Before
  fun start() {
    AppHost.start()
  }

  @After
  fun release() {
    // Fails whatever payment is still waiting, so that every test starts with an empty store.
    WechatPayResultStore.reject(IllegalStateException("test ended"))
  }

  /** Leaves a payment waiting in the store, as requestPay does once WeChat accepted it; null when the store refuses it. */
  private fun waitForPayment(): Deferred<Map<String, Any?>>? {
    // Holds begin's answer, which is captured from inside the suspending block.
    var began = false
    // UNDISPATCHED start on the Unconfined dispatcher runs the block on this thread up to its
    // suspension, so began is already set when the next line reads it.
    val payment = CoroutineScope(Dispatchers.Unconfined).async(start = CoroutineStart.UNDISPATCHED) {
      suspendCancellableCoroutine { began = WechatPayResultStore.begin(it) }
    }
    // A refused continuation is never resumed, so the Deferred is cancelled rather than left
    // hanging.
    if (!began) payment.cancel()
    return payment.takeIf { began }
  }

  /** WXPayEntryActivity as WeChat's response finds it, not yet closed. */
  private fun payActivity(): WXPayEntryActivity = Robolectric.buildActivity(WXPayEntryActivity::class.java).get()

  private fun saveAppId() =
    application.getSharedPreferences(WECHAT_PAY_PREFERENCES, Context.MODE_PRIVATE).edit()
      .putString(WECHAT_PAY_APP_ID_KEY, "wx0123456789").commit()

  private fun openPayActivity(): WXPayEntryActivity =
    Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent(application, WXPayEntryActivity::class.java))
      .create().get()

  @Test
  fun isWechatPayAvailableIsFalseWithoutWechat() {
    assertEquals(false, AppHost.result("DailySyncWechatPay.isWechatPayAvailable"))
  }

  @Test
  fun requestPayValidatesThenNeedsARegisteredApp() {
    // A whitespace-only nonceStr counts as missing, and the error carries code ERR_WECHAT_PAY with
    // the incomplete-parameters message.
    val blank = AppHost.error("DailySyncWechatPay.requestPay", request + ("nonceStr" to " "))
    assertEquals("ERR_WECHAT_PAY" to "微信支付参数不完整", blank.code to blank.message)
    // A single trailing space is enough to make packageValue invalid, because it is not trimmed
    // before the check.
    assertEquals(
      "微信支付 packageValue 无效",
      AppHost.error("DailySyncWechatPay.requestPay", request + ("packageValue" to "Sign=WXPay ")).message
    )
    // Valid input reaches the SDK, which cannot register an app on a device without WeChat.
    assertEquals("微信 AppID 注册失败", AppHost.error("DailySyncWechatPay.requestPay", request).message)
  }

  @Test
  fun onePaymentWaitsAtATime() {
    assertNotNull(waitForPayment())
    // While the first payment waits, begin refuses a second one.
    assertNull(waitForPayment())
  }

  @Test
  fun payResponsesResolveTheWaitingPayment() {
    // Each pair maps a PayResp errCode to the status the payment settles with.
    val cases = listOf(0 to "returned", -2 to "cancelled", -1 to "failed")
    cases.forEach { (code, status) ->
      val payment = waitForPayment()!!
      val activity = payActivity()
      // On success errStr stays null, and the settled map then reports an empty errorMessage
      // instead of null.
      activity.onResp(PayResp().apply { errCode = code; errStr = if (code == 0) null else "why" })
      assertEquals(
        mapOf("status" to status, "errorCode" to code, "errorMessage" to if (code == 0) "" else "why"),
        payment.getCompleted()
      )
      assertTrue(activity.isFinishing)
    }
  }

  @Test
  fun otherResponsesOnlyClose() {
    val activity = payActivity()
    val payment = waitForPayment()!!
    // A login response is not a payment result: the activity closes, but the waiting payment stays
    // pending.
    activity.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK })
    assertTrue(activity.isFinishing)
    assertFalse(payment.isCompleted)
  }

  @Test
  fun callbackWithoutAppIdOrUnreadableFails() {
    val missing = waitForPayment()!!
    // With no app id saved in preferences, the activity fails the payment with the missing-AppID
    // message and finishes.
    assertTrue(openPayActivity().isFinishing)
    assertEquals(mapOf("status" to "failed", "errorCode" to -1, "errorMessage" to "缺少微信支付 AppID"), missing.getCompleted())

    // Once an app id is saved, the bare intent carries no WeChat response, so the payment fails
    // with the cannot-parse message instead.
    saveAppId()
    val unreadable = waitForPayment()!!
    assertTrue(openPayActivity().isFinishing)
    assertEquals(mapOf("status" to "failed", "errorCode" to -1, "errorMessage" to "无法解析微信支付返回"), unreadable.getCompleted())
  }
}
