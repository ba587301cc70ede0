// Stand-in for expo-app-metrics' module (Expo's package needs its native runtime and is not built
// here): the members its pieces in src/main call, kept in memory, and a definition that registers
// each piece as a JS function named after it. The main session starts with the module; JavaScript
// gets it by reference from mainSession().
package expo.modules.appmetrics

import android.content.Context
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import expo.modules.appmetrics.jserrors.ErrorReport
import expo.modules.appmetrics.logevents.SanitizedLogAttributes
import expo.modules.appmetrics.logevents.Severity
import expo.modules.appmetrics.networkrequests.NetworkRequestPersistence
import expo.modules.appmetrics.networkrequests.NetworkTracesConfiguration
import expo.modules.appmetrics.storage.Metric
import expo.modules.appmetrics.storage.MetricsDatabase
import expo.modules.appmetrics.storage.Session
import expo.modules.appmetrics.storage.SessionManager
import expo.modules.appmetrics.storage.SessionSharedObject
import expo.modules.appmetrics.utils.TimeUtils
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppMetadata(val appVersion: String?)

class MainSession(private val manager: SessionManager) {
  val sessionId: String = UUID.randomUUID().toString()
  private val persisted = CompletableDeferred<Unit>()

  fun start() {
    manager.startSession(Session(sessionId, "main", TimeUtils.currentTimestampInISOFormat))
    persisted.complete(Unit)
  }

  suspend fun awaitSessionPersisted() = persisted.await()

  suspend fun addLogs(logs: List<expo.modules.appmetrics.storage.LogRecord>) = manager.addLogs(logs, sessionId)

  suspend fun stop() {
    manager.session(sessionId)?.apply {
      isActive = false
      endDate = TimeUtils.currentTimestampInISOFormat
    }
  }

  val sharedObject by lazy { SessionSharedObject(manager, sessionId) }
}

/** Java and native heap in use, recorded as metrics of the main session. */
class MemoryMetricsManager(private val manager: SessionManager, private val session: MainSession) {
  fun takeMemorySnapshot(name: String?): Map<String, Double> {
    val runtime = Runtime.getRuntime()
    val prefix = "memory" + (name?.let { ".$it" } ?: "")
    val snapshot = mapOf(
      "$prefix.javaHeapUsed" to (runtime.totalMemory() - runtime.freeMemory()).toDouble(),
      "$prefix.nativeHeapAllocated" to Debug.getNativeHeapAllocatedSize().toDouble(),
    )
    val now = TimeUtils.currentTimestampInISOFormat
    manager.addMetrics(snapshot.map { (key, value) -> Metric(session.sessionId, key, value, now) })
    return snapshot
  }
}

object AppMetricsPreferences {
  /** Nothing saves a network tracing configuration here, so tracing starts off. */
  fun getNetworkTracesConfiguration(context: Context) = NetworkTracesConfiguration()
}

class AppMetricsModule : Module() {
  val context: Context
    get() = appContext.reactContext ?: throw CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost", null)
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val sessionManager by lazy { SessionManager(MetricsDatabase.getDatabase(context)) }
  val mainSession by lazy { MainSession(sessionManager) }
  val memoryMetricsManager by lazy { MemoryMetricsManager(sessionManager, mainSession) }
  var networkRequestPersistence: NetworkRequestPersistence? = null
  val metadata: AppMetadata?
    get() = runCatching { AppMetadata(context.packageManager.getPackageInfo(context.packageName, 0).versionName) }.getOrNull()
  private var startupMetricsSaved = false

  /** Records, once, how long the process had been up when the first metrics were saved. */
  suspend fun saveStartupMetrics() {
    synchronized(this) {
      if (startupMetricsSaved) return
      startupMetricsSaved = true
    }
    val uptime = (SystemClock.uptimeMillis() - Process.getStartUptimeMillis()).toDouble()
    sessionManager.addMetrics(listOf(Metric(mainSession.sessionId, "startup.processUptimeMs", uptime, TimeUtils.currentTimestampInISOFormat)))
  }

  override fun definition() = ModuleDefinition {
    Name("ExpoAppMetrics")

    OnCreate { mainSession.start() }

    AsyncFunction("mainSession") { mainSession.sharedObject }
    AsyncFunction("clearAllSessionData") Coroutine { clearAllSessionData() }
    AsyncFunction("crashReportsWithSessionIds") Coroutine { crashReportsWithSessionIds() }
    AsyncFunction("deactivateOldSessions") Coroutine { timestamp: String -> deactivateOldSessions(timestamp) }
    AsyncFunction("drainPendingErrors") Coroutine { drainPendingErrors() }
    AsyncFunction("inactiveDebugSessions") Coroutine { inactiveDebugSessions() }
    AsyncFunction("installNetworkMonitor") Coroutine { installNetworkMonitor() }
    AsyncFunction("processCrashReports") Coroutine { processCrashReports() }
    AsyncFunction("saveErrorReport") Coroutine { report: ErrorReport -> saveErrorReport(report) }
    AsyncFunction("saveLog") Coroutine { name: String, body: String, severity: Severity, attributes: Map<String, Any?>? ->
      val validatedName = name.trim().ifEmpty { throw CodedException("ERR_INVALID_LOG", "A log needs a name", null) }
      val sanitized = SanitizedLogAttributes.from(attributes)
      saveLog(validatedName, body, severity, attributes?.let { sanitized.attributes }, sanitized)
    }
    AsyncFunction("saveStartupMetricsTask") Coroutine { saveStartupMetricsTask() }
    AsyncFunction("saveStartupMetricsInBackground") Coroutine { saveStartupMetricsInBackground() }
    AsyncFunction("setNetworkConfiguration") Coroutine { configuration: NetworkTracesConfiguration ->
      setNetworkConfiguration(configuration)
    }
    AsyncFunction("stopMainSession") Coroutine { stopMainSession() }
    AsyncFunction("takeMemorySnapshot") Coroutine { name: String? -> takeMemorySnapshot(name) }
    AsyncFunction("sessionIdProperty") { session: SessionSharedObject -> sessionIdProperty(session) }
    AsyncFunction("sessionTypeProperty") { session: SessionSharedObject -> sessionTypeProperty(session) }
    AsyncFunction("sessionStartDateProperty") { session: SessionSharedObject -> sessionStartDateProperty(session) }
    AsyncFunction("sessionEndDate") Coroutine { session: SessionSharedObject -> sessionEndDate(session) }
    AsyncFunction("sessionLogs") Coroutine { session: SessionSharedObject -> sessionLogs(session) }
    AsyncFunction("sessionMetrics") Coroutine { session: SessionSharedObject -> sessionMetrics(session) }
  }
}
