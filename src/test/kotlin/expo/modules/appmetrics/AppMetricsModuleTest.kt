/*
 * Calls ExpoAppMetrics module functions through AppHost against the main session and checks what
 * they store. The areas covered are logs and JS error reports, startup and memory metrics, crash
 * reports from the system exit list and the crash directory, pending errors kept in shared
 * preferences, the network monitor's configuration, and the session lifecycle. Before each test,
 * start fetches the main session object and its id. The call, logs and metrics helpers then read
 * everything back through the same module functions, so each assertion passes through the bridge
 * rather than reading storage directly.
 */
package expo.modules.appmetrics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import cn.qualazo.app.android.AppHost
import expo.modules.appmetrics.jserrors.PendingErrorStore
import expo.modules.appmetrics.networkrequests.NetworkRequestMonitor
import expo.modules.appmetrics.networkrequests.NetworkRequestPersistence
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    // This session object is handed back as the argument to the property and listing functions
    // below.
    session = AppHost.result("ExpoAppMetrics.mainSession")!!
    sessionId = AppHost.result("ExpoAppMetrics.sessionIdProperty", session) as String
  }

  private fun call(function: String, vararg args: Any?) = AppHost.result("ExpoAppMetrics.$function", *args)

  private fun logs() = call("sessionLogs", session) as List<*>

  /**
   * The exact start or end time is unknown, so the test only checks that the ISO-8601 instant is
   * not later than now.
   */
  private fun assertPast(timestamp: Any?) = assertFalse(Instant.parse(timestamp as String).isAfter(Instant.now()))

  private fun metrics() = (call("sessionMetrics", session) as List<*>).map { (it as Map<*, *>)["name"] }

  @Test
  fun logsAndErrorReportsAreSavedToTheMainSession() {
    // The nested map attribute is dropped from the stored attributes and counted in
    // droppedAttributesCount, leaving only order. The warn level is stored as severity 13.
    call("saveLog", "checkout", "paid", "warn", mapOf("order" to "o-1", "nested" to mapOf("a" to 1)))
    // A fatal report becomes a log named js.fatal_error with severity 21, the message as body and
    // the stack as its only attribute.
    call("saveErrorReport", mapOf("message" to "TypeError", "stack" to "at f", "isFatal" to true))
    assertEquals(
      listOf(
        listOf("checkout", "paid", 13, mapOf("order" to "o-1"), 1),
        listOf("js.fatal_error", "TypeError", 21, mapOf("stack" to "at f"), 0),
      ),
      logs().map { (it as Map<*, *>).let { log -> listOf(log["name"], log["body"], log["severity"], log["attributes"], log["droppedAttributesCount"]) } }
    )
    // Saving a log saves the startup metrics first.
    assertEquals(listOf("startup.processUptimeMs"), metrics())
    call("takeMemorySnapshot", "idle")
    // A snapshot named idle adds two metrics whose names embed the snapshot name after the
    // existing startup metric.
    assertEquals(listOf("startup.processUptimeMs", "memory.idle.javaHeapUsed", "memory.idle.nativeHeapAllocated"), metrics())
  }

  @Test
  fun crashReportsAreListedWithSessionIdsAndUndecodablePayloadsDropped() {
    // One system exit record with a crash reason for this process, registered through the shadow
    // ActivityManager.
    shadowOf(application.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
      ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH)
        .setDescription("NullPointerException").setProcessName(application.packageName)
        .setTimestamp(System.currentTimeMillis()).build()
    )
    // a.json is a readable report, while b.json cannot be parsed and has to be skipped without
    // losing the other reports.
    File(application.filesDir, "expo-app-metrics/crashes").apply { mkdirs() }.let { directory ->
      File(directory, "a.json").writeText("""{"message":"fatal","timestamp":"2100-01-01T00:00:00Z"}""")
      File(directory, "b.json").writeText("not json")
    }
    call("processCrashReports")
    val reports = call("crashReportsWithSessionIds") as List<*>
    // The file report comes first, followed by the system crash, which has no message and is
    // matched by its reason. Both are tied to the current session id.
    assertEquals(
      listOf("fatal" to sessionId, "crash" to sessionId),
      reports.map { (it as Map<*, *>).let { report -> (report["message"] ?: report["reason"]) to report["sessionId"] } }
    )
  }

  @Test
  fun oneFailingPendingErrorDoesNotStopTheRest() {
    // The first entry names a session that does not exist and the second names the current one;
    // only the second may reach the session's logs.
    val pending = JSONArray()
      .put(JSONObject().put("sessionId", "unknown-session").put("message", "lost"))
      .put(JSONObject().put("sessionId", sessionId).put("message", "kept"))
    application.getSharedPreferences(PendingErrorStore.PREFERENCES, Context.MODE_PRIVATE).edit()
      .putString(PendingErrorStore.KEY, pending.toString()).commit()
    call("drainPendingErrors")
    assertEquals(listOf("kept"), logs().map { (it as Map<*, *>)["body"] })
  }

  @Test
  fun networkConfigurationReachesOnlyAnInstalledMonitor() {
    // The persistence that installNetworkMonitor hands to the process-wide monitor.
    fun installed() = NetworkRequestMonitor::class.java.getDeclaredField("persistence")
      .apply { isAccessible = true }.get(NetworkRequestMonitor.shared) as NetworkRequestPersistence
    // Configuration set before installNetworkMonitor is not carried over: the installed
    // persistence starts with enabled false.
    call("setNetworkConfiguration", mapOf("enabled" to true))
    call("installNetworkMonitor")
    assertFalse(installed().configuration.enabled)

    // Once the monitor is installed, a new configuration reaches its persistence at once,
    // ignoredUrls included.
    call("setNetworkConfiguration", mapOf("enabled" to true, "ignoredUrls" to listOf("https://ignored.test")))
    assertEquals(true to listOf("https://ignored.test"), installed().configuration.let { it.enabled to it.ignoredUrls })
  }

  @Test
  fun sessionsEndAndInactiveOnesAreListedThenCleared() {
    assertEquals("main", call("sessionTypeProperty", session))
    assertPast(call("sessionStartDateProperty", session))
    // Saving the startup metrics directly yields the same single metric that saveLog adds on its
    // own.
    call("saveStartupMetricsTask")
    assertEquals(listOf("startup.processUptimeMs"), metrics())
    call("saveLog", "a", "b", "info", null)
    assertNull(call("sessionEndDate", session))
    // A cutoff far in the future ends the main session with exactly that date. The session is then
    // listed as inactive, carrying its one log.
    call("deactivateOldSessions", "2100-01-01T00:00:00Z")
    assertEquals("2100-01-01T00:00:00Z", call("sessionEndDate", session))
    val inactive = call("inactiveDebugSessions") as List<*>
    assertTrue(inactive.any { (it as Map<*, *>)["id"] == sessionId && (it["logs"] as List<*>).size == 1 })
    // Stopping the main session overwrites that future end date with the current time.
    call("stopMainSession")
    assertPast(call("sessionEndDate", session))

    // Clearing empties both the inactive session list and the crash report list.
    call("clearAllSessionData")
    assertEquals(emptyList<Any>(), call("inactiveDebugSessions"))
    assertEquals(emptyList<Any>(), call("crashReportsWithSessionIds"))
  }
}
