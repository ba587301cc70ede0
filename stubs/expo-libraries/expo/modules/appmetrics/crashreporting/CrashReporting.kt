// Stand-in for expo-app-metrics' crash reporting (Expo's package needs its native runtime and is
// not built here). Crashes come from two places: crash files that a previous run wrote
// (files/expo-app-metrics/crashes/*.json, read and deleted) and the system's record of process
// exits by crash, native crash or ANR newer than the last one processed. Each is stored under the
// session that was running when it happened, or the current session.
package expo.modules.appmetrics.crashreporting

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import expo.modules.appmetrics.storage.CrashReportEntity
import expo.modules.appmetrics.storage.SessionManager
import java.io.File
import java.time.Instant
import org.json.JSONObject

enum class CrashOrigin { FILE, EXIT_INFO }

class CrashReport(val timestamp: String, val reason: String, val appVersion: String?)

class CrashLogDetails(val source: String, val description: String?)

class CrashFileReader(private val directory: File) {
  /** Each crash file's text with where it came from; the files are deleted once read. */
  fun readAll(): List<Pair<String, File>> =
    directory.listFiles { file -> file.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
      .map { file -> file.readText() to file }
      .onEach { it.second.delete() }

  companion object {
    fun forContext(context: Context) = CrashFileReader(File(context.filesDir, "expo-app-metrics/crashes"))
  }
}

class ExitInfoProviderImpl(private val context: Context) {
  fun crashes(): List<ApplicationExitInfo> =
    context.getSystemService(ActivityManager::class.java)!!.getHistoricalProcessExitReasons(null, 0, 0).filter {
      it.reason == ApplicationExitInfo.REASON_CRASH || it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
        it.reason == ApplicationExitInfo.REASON_ANR
    }
}

class PreferencesLastProcessedExitStore(context: Context) {
  private val preferences = context.getSharedPreferences("expo.modules.appmetrics.crashes", Context.MODE_PRIVATE)

  var lastProcessedTimestamp: Long
    get() = preferences.getLong("lastProcessedExit", 0L)
    set(value) {
      preferences.edit().putLong("lastProcessedExit", value).commit()
    }
}

class CrashReportProcessor(
  private val fileReader: CrashFileReader,
  private val exitProvider: ExitInfoProviderImpl,
  private val exitStore: PreferencesLastProcessedExitStore,
  private val currentAppVersion: String?,
  private val store: suspend (String, CrashOrigin, CrashReport, CrashLogDetails) -> Unit,
) {
  suspend fun process() {
    for ((payload, file) in fileReader.readAll()) {
      val timestamp = runCatching { JSONObject(payload).optString("timestamp") }.getOrNull().orEmpty()
        .ifEmpty { Instant.ofEpochMilli(file.lastModified()).toString() }
      store(payload, CrashOrigin.FILE, CrashReport(timestamp, "crash-file", currentAppVersion), CrashLogDetails(file.name, null))
    }
    val last = exitStore.lastProcessedTimestamp
    val exits = exitProvider.crashes().filter { it.timestamp > last }.sortedBy { it.timestamp }
    for (exit in exits) {
      val timestamp = Instant.ofEpochMilli(exit.timestamp).toString()
      val reason = when (exit.reason) {
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native-crash"
        else -> "crash"
      }
      val payload = JSONObject().put("reason", reason).put("timestamp", timestamp)
        .put("description", exit.description).put("appVersion", currentAppVersion).toString()
      store(payload, CrashOrigin.EXIT_INFO, CrashReport(timestamp, reason, currentAppVersion), CrashLogDetails("exit-info", exit.description))
      exitStore.lastProcessedTimestamp = exit.timestamp
    }
  }
}

/** Stores the crash under the latest session started by its time, or under [currentSessionId]. */
suspend fun SessionManager.attributeAndStoreCrashReport(
  currentSessionId: String,
  payload: String,
  origin: CrashOrigin,
  report: CrashReport,
  details: CrashLogDetails,
) {
  val sessionId = sessionStartedBefore(report.timestamp)?.id ?: currentSessionId
  addCrashReport(CrashReportEntity(sessionId, payload))
}
