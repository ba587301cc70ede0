// Stand-in for expo-app-metrics' storage (Expo's package needs its native runtime and is not built
// here): the metrics database kept in memory for the process, with sessions, their logs and
// metrics, and crash reports.
package expo.modules.appmetrics.storage

import android.content.Context
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.sharedobjects.SharedObject

data class Session(
  val id: String,
  val type: String,
  val startDate: String,
  var endDate: String? = null,
  var isActive: Boolean = true,
)

data class LogRecord(
  val name: String,
  val body: String,
  val severity: Int,
  val attributesJson: String?,
  val sessionId: String,
  val droppedAttributesCount: Int,
  val timestamp: String,
)

data class Metric(val sessionId: String, val name: String, val value: Double, val timestamp: String)

data class CrashReportEntity(val sessionId: String, val payload: String)

class SessionWithChildren(val session: Session, val logs: List<LogRecord>, val metrics: List<Metric>)

class MetricsDatabase private constructor() {
  internal val sessions = LinkedHashMap<String, Session>()
  internal val logs = mutableListOf<LogRecord>()
  internal val metrics = mutableListOf<Metric>()
  internal val crashReports = mutableListOf<CrashReportEntity>()

  companion object {
    private val instance = MetricsDatabase()

    fun getDatabase(context: Context): MetricsDatabase = instance
  }
}

class SessionManager(private val database: MetricsDatabase) {
  fun startSession(session: Session) = synchronized(database) { database.sessions[session.id] = session }

  fun session(id: String): Session? = synchronized(database) { database.sessions[id] }

  suspend fun addLogs(logs: List<LogRecord>, sessionId: String) = synchronized(database) {
    require(sessionId in database.sessions) { "No session $sessionId" }
    database.logs += logs.map { it.copy(sessionId = sessionId) }
  }

  fun addMetrics(metrics: List<Metric>) = synchronized(database) { database.metrics += metrics }

  fun logs(sessionId: String) = synchronized(database) { database.logs.filter { it.sessionId == sessionId } }

  fun metrics(sessionId: String) = synchronized(database) { database.metrics.filter { it.sessionId == sessionId } }

  /** Sessions started before [timestamp] (ISO-8601) end now. */
  suspend fun deactivateAllSessionsBefore(timestamp: String) = synchronized(database) {
    database.sessions.values.filter { it.isActive && it.startDate < timestamp }.forEach {
      it.isActive = false
      it.endDate = it.endDate ?: timestamp
    }
  }

  suspend fun getInactiveSessions(): List<SessionWithChildren> = synchronized(database) {
    database.sessions.values.filter { !it.isActive }.map { SessionWithChildren(it, logs(it.id), metrics(it.id)) }
  }

  suspend fun getAllCrashReports(): List<CrashReportEntity> = synchronized(database) { database.crashReports.toList() }

  /** The latest session started at or before [timestamp] (ISO-8601). */
  fun sessionStartedBefore(timestamp: String): Session? = synchronized(database) {
    database.sessions.values.filter { it.startDate <= timestamp }.maxByOrNull { it.startDate }
  }

  fun addCrashReport(report: CrashReportEntity) = synchronized(database) { database.crashReports += report }

  /** Drops what was recorded; the sessions still running stay, emptied. */
  suspend fun clearAllData() = synchronized(database) {
    database.sessions.values.removeAll { !it.isActive }
    database.logs.retainAll { it.sessionId in database.sessions }
    database.metrics.retainAll { it.sessionId in database.sessions }
    database.crashReports.clear()
  }
}

/** A session that JavaScript holds by reference. */
class SessionSharedObject(private val manager: SessionManager, val sessionId: String) : SharedObject() {
  private val session get() = checkNotNull(manager.session(sessionId)) { "Session $sessionId was cleared" }
  val type: String get() = session.type
  val startDate: String get() = session.startDate

  fun getEndDate(): String? = session.endDate

  fun getLogs(): List<LogRecord> = manager.logs(sessionId)

  fun getMetrics(): List<Metric> = manager.metrics(sessionId)
}

class JsLogRecord : Record {
  @Field var name = ""
  @Field var body = ""
  @Field var severity = 0
  @Field var attributes: Map<String, Any?>? = null
  @Field var droppedAttributesCount = 0
  @Field var timestamp = ""

  companion object {
    fun fromLogRecord(log: LogRecord) = JsLogRecord().apply {
      name = log.name
      body = log.body
      severity = log.severity
      attributes = log.attributesJson?.let(expo.modules.appmetrics.utils.JsonAny::decodeJsonStringToMap)
      droppedAttributesCount = log.droppedAttributesCount
      timestamp = log.timestamp
    }
  }
}

class JsMetric : Record {
  @Field var name = ""
  @Field var value = 0.0
  @Field var timestamp = ""

  companion object {
    fun fromMetric(metric: Metric) = JsMetric().apply {
      name = metric.name
      value = metric.value
      timestamp = metric.timestamp
    }
  }
}

class JsDebugSession : Record {
  @Field var id = ""
  @Field var type = ""
  @Field var startDate = ""
  @Field var endDate: String? = null
  @Field var logs: List<JsLogRecord> = emptyList()
  @Field var metrics: List<JsMetric> = emptyList()

  companion object {
    fun fromSessionWithChildren(session: SessionWithChildren) = JsDebugSession().apply {
      id = session.session.id
      type = session.session.type
      startDate = session.session.startDate
      endDate = session.session.endDate
      logs = session.logs.map(JsLogRecord::fromLogRecord)
      metrics = session.metrics.map(JsMetric::fromMetric)
    }
  }
}
