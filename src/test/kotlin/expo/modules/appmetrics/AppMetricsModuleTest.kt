package expo.modules.appmetrics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import cn.qualazo.app.android.AppHost
import expo.modules.appmetrics.jserrors.PendingErrorStore
import expo.modules.appmetrics.networkrequests.NetworkRequestMonitor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
class AppMetricsModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private lateinit var session: Any
  private lateinit var sessionId: String

  @Before
  fun start() {
    AppHost.start()
    session = AppHost.result("ExpoAppMetrics.mainSession")!!
    sessionId = AppHost.result("ExpoAppMetrics.sessionIdProperty", session) as String
  }

  private fun call(function: String, vararg args: Any?) = AppHost.result("ExpoAppMetrics.$function", *args)

  private fun logs() = call("sessionLogs", session) as List<*>

  private fun metrics() = (call("sessionMetrics", session) as List<*>).map { (it as Map<*, *>)["name"] }

  @Test
  fun logsAndErrorReportsAreSavedToTheMainSession() {
    call("saveLog", "checkout", "paid", "warn", mapOf("order" to "o-1", "nested" to mapOf("a" to 1)))
    call("saveErrorReport", mapOf("message" to "TypeError", "stack" to "at f", "isFatal" to true))
    assertEquals(
      listOf(
        listOf("checkout", "paid", 13, mapOf("order" to "o-1"), 1),
        listOf("js.fatal_error", "TypeError", 21, mapOf("stack" to "at f"), 0),
      ),
      logs().map { (it as Map<*, *>).let { log -> listOf(log["name"], log["body"], log["severity"], log["attributes"], log["droppedAttributesCount"]) } }
    )
    assertEquals("ERR_INVALID_LOG", AppHost.error("ExpoAppMetrics.saveLog", " ", "body", "info", null).code)
    // Saving a log saves the startup metrics first, once.
    call("saveStartupMetricsTask")
    call("saveStartupMetricsInBackground")
    assertEquals(listOf("startup.processUptimeMs"), metrics())
    call("takeMemorySnapshot", "idle")
    assertEquals(listOf("startup.processUptimeMs", "memory.idle.javaHeapUsed", "memory.idle.nativeHeapAllocated"), metrics())
  }

  @Test
  fun crashReportsAreListedWithSessionIdsAndUndecodablePayloadsDropped() {
    shadowOf(application.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
      ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH)
        .setDescription("NullPointerException").setProcessName(application.packageName)
        .setTimestamp(System.currentTimeMillis()).build()
    )
    File(application.filesDir, "expo-app-metrics/crashes").apply { mkdirs() }.let { directory ->
      File(directory, "a.json").writeText("""{"message":"fatal","timestamp":"2100-01-01T00:00:00Z"}""")
      File(directory, "b.json").writeText("not json")
    }
    call("processCrashReports")
    // Each crash is processed once.
    call("processCrashReports")
    val reports = call("crashReportsWithSessionIds") as List<*>
    assertEquals(
      listOf("fatal" to sessionId, "crash" to sessionId),
      reports.map { (it as Map<*, *>).let { report -> (report["message"] ?: report["reason"]) to report["sessionId"] } }
    )
    assertEquals(0, File(application.filesDir, "expo-app-metrics/crashes").list()!!.size)
  }

  @Test
  fun oneFailingPendingErrorDoesNotStopTheRest() {
    val pending = JSONArray()
      .put(JSONObject().put("sessionId", "unknown-session").put("message", "lost"))
      .put(JSONObject().put("sessionId", sessionId).put("message", "kept"))
    application.getSharedPreferences(PendingErrorStore.PREFERENCES, Context.MODE_PRIVATE).edit()
      .putString(PendingErrorStore.KEY, pending.toString()).commit()
    call("drainPendingErrors")
    assertEquals(listOf("kept"), logs().map { (it as Map<*, *>)["body"] })
    call("drainPendingErrors")
    assertEquals(1, logs().size)
  }

  @Test
  fun networkConfigurationReachesOnlyAnInstalledMonitor() {
    call("setNetworkConfiguration", mapOf("enabled" to true))
    call("installNetworkMonitor")
    NetworkRequestMonitor.shared.onRequestFinished("https://api.test/a", "GET", 200, 12.0)
    Thread.sleep(100)
    assertEquals(emptyList<Any>(), metrics())

    call("setNetworkConfiguration", mapOf("enabled" to true, "ignoredUrls" to listOf("https://ignored.test")))
    NetworkRequestMonitor.shared.onRequestFinished("https://ignored.test/b", "GET", 200, 5.0)
    NetworkRequestMonitor.shared.onRequestFinished("https://api.test/a", "GET", 200, 12.0)
    val end = System.currentTimeMillis() + 5_000
    while (metrics().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
    Thread.sleep(50)
    assertEquals(listOf("network.GET 200"), metrics())
  }

  @Test
  fun sessionsEndAndInactiveOnesAreListedThenCleared() {
    assertEquals("main", call("sessionTypeProperty", session))
    assertTrue((call("sessionStartDateProperty", session) as String) < "2100")
    call("saveLog", "a", "b", "info", null)
    // Only sessions started before the given time end.
    call("deactivateOldSessions", "2000-01-01T00:00:00Z")
    assertNull(call("sessionEndDate", session))
    call("deactivateOldSessions", "2100-01-01T00:00:00Z")
    assertEquals("2100-01-01T00:00:00Z", call("sessionEndDate", session))
    val inactive = call("inactiveDebugSessions") as List<*>
    assertTrue(inactive.any { (it as Map<*, *>)["id"] == sessionId && (it["logs"] as List<*>).size == 1 })
    call("stopMainSession")
    assertTrue((call("sessionEndDate", session) as String) < "2100")

    call("clearAllSessionData")
    assertEquals(emptyList<Any>(), call("inactiveDebugSessions"))
    assertEquals(emptyList<Any>(), call("crashReportsWithSessionIds"))
  }
}
