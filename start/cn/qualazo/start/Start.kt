/*
 * Runs the app under Robolectric as a single JUnit test and replays a JSON array of steps against
 * it, printing JSON lines to standard output for step results, view and call events, and settled
 * calls. main stores the steps path in a system property and runs StartSession through JUnitCore,
 * and StartSession hands the parsed file to a Player. Player sets up MainActivity, then plays the
 * steps in order, choosing a branch by the step's key. After each step it runs settle, which idles
 * the main looper, prints calls that have finished and drains host log lines. The map view, the
 * pay activity and the open calls are state that later steps depend on, so steps that use the map
 * need an earlier view step.
 */
@file:JvmName("Start")

package cn.qualazo.start

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.ui.platform.ComposeView
import cn.qualazo.app.android.wxapi.WXEntryActivity
import cn.qualazo.app.android.wxapi.WXPayEntryActivity
import cn.qualazo.keystore.AndroidKeyStoreProvider
import com.mapbox.common.HttpRequest
import expo.modules.appmetrics.jserrors.PendingErrorStore
import expo.modules.kotlin.views.FunctionalComposableScope
import expo.modules.ui.UIComposableScope
import expo.modules.ui.menu.DropdownMenuGroupContent
import expo.modules.ui.menu.DropdownMenuGroupProps
import expo.modules.ui.menu.MenuShapePosition
import com.mapbox.common.HttpServiceFactory
import com.mapbox.maps.MapView
import cn.qualazo.wechatpay.WECHAT_PAY_APP_ID_KEY
import cn.qualazo.wechatpay.WECHAT_PAY_PREFERENCES
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import cn.qualazo.app.android.MainActivity
import cn.qualazo.app.android.MainApplication
import com.facebook.react.HostLog
import com.facebook.react.bridge.DynamicFromObject
import com.facebook.react.ReactHost
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.exception.CodedException
import io.logto.sdk.android.LogtoBrowser
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: runs the app under Robolectric (MainApplication, then MainActivity) and plays the
 * JavaScript side from the steps file given as the first argument, one JSON line per step and event.
 */
fun main(args: Array<String>) {
  // JUnitCore gives the test class no arguments, so the path travels through a system property
  // that StartSession reads back.
  System.setProperty("start.steps", args.firstOrNull() ?: error("usage: Start STEPS.json"))
  // Running through JUnitCore lets the Robolectric runner build the Android sandbox around the
  // session.
  val result = JUnitCore().run(StartSession::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  // Any failed assertion or uncaught error in the session gives exit code 1.
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * The one test that carries the whole session, so everything runs inside a single Robolectric
 * sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
  @Test
  fun play() {
    Player(JSONArray(File(System.getProperty("start.steps")).readText())).play()
  }
}

/**
 * Holds the session state that steps share: the activity controller, the open calls, the map view
 * and the pay activity.
 */
class Player(private val steps: JSONArray) {
  private val application = RuntimeEnvironment.getApplication() as MainApplication
  private lateinit var controller: ActivityController<MainActivity>
  private val host: ReactHost get() = application.reactHost
  /**
   * Open calls by id. Insertion order is kept, so calls that finish in the same settle pass print
   * in the order they were made.
   */
  private val pending = LinkedHashMap<Int, CompletableFuture<Any?>>()
  /**
   * Call ids start at 1 and only grow, so each printed id is unique within a run.
   */
  private var nextCall = 1
  /**
   * Kept from a wechatIntent step so that a later wechatResponse reaches the same activity rather
   * than a fresh one.
   */
  private var payActivity: WXPayEntryActivity? = null

  fun play() {
    // Animations and frames advance with the main looper's clock, which the wait step moves.
    ShadowChoreographer.setPaused(true)
    AndroidKeyStoreProvider.install()
    // setup() takes MainActivity through create, start and resume, so the React host is in use
    // before the first output line.
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val delegate = controller.get().reactActivityDelegate
    // The first line reports the registered modules, the delegate class, the superclass of the
    // delegate it wraps (null if it is not a wrapper) and the main component name.
    out(
      JSONObject()
        .put("step", "start")
        .put("modules", JSONArray(host.moduleNames))
        .put("delegate", delegate.javaClass.simpleName)
        .put("wraps", (delegate as? ReactActivityDelegateWrapper)?.delegate?.javaClass?.superclass?.simpleName)
        .put("mainComponent", delegate.getMainComponentName())
    )
    // settle(0) still makes one pass, because its loop body runs before the deadline is checked.
    settle(0)
    for (index in 0 until steps.length()) {
      val step = steps.getJSONObject(index)
      // A step that throws prints a failed line under the step's key and the remaining steps still
      // run.
      try {
        play(step)
      } catch (error: Exception) {
        out(JSONObject().put("step", step.keys().next()).put("failed", error.toString()))
      }
      // After every step, up to 200 ms of real time goes to calls that are still open, ending
      // early once none are open.
      settle(200)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun play(step: JSONObject) {
    // The first matching key in this order wins, so a step that carries several keys only runs one
    // branch.
    when {
      step.has("call") -> call(step)
      step.has("wait") -> {
        passTime(step.getLong("wait"))
        // untilQuiet is false, so the full 300 ms of real time is always spent, giving background
        // threads time even when no call is open.
        settle(300, untilQuiet = false)
        out(JSONObject().put("step", "wait").put("ms", step.getLong("wait")))
      }
      step.has("back") -> {
        controller.get().onBackPressed()
        // Idling runs the work posted by the back press before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        out(JSONObject().put("step", "back").put("finishing", controller.get().isFinishing))
      }
      step.has("qualifiers") -> {
        RuntimeEnvironment.setQualifiers(step.getString("qualifiers"))
        // The system tells the application about the new configuration.
        application.onConfigurationChanged(application.resources.configuration)
        out(JSONObject().put("step", "qualifiers").put("qualifiers", step.getString("qualifiers")))
      }
      step.has("grant") || step.has("deny") -> {
        val grant = step.has("grant")
        // Bare names get the platform prefix, so "CAMERA" becomes "android.permission.CAMERA".
        val permissions = (fromJson(step.getJSONArray(if (grant) "grant" else "deny")) as List<*>)
          .map { "android.permission.$it" }.toTypedArray()
        if (grant) shadowOf(application).grantPermissions(*permissions) else shadowOf(application).denyPermissions(*permissions)
        out(JSONObject().put("step", if (grant) "grant" else "deny").put("permissions", JSONArray(permissions)))
      }
      step.has("provider") -> {
        locations.setProviderEnabled(step.getString("provider"), step.getBoolean("enabled"))
        out(JSONObject().put("step", "provider").put("provider", step.getString("provider")).put("enabled", step.getBoolean("enabled")))
      }
      step.has("lastKnown") -> {
        // lastKnown only seeds the provider's stored location, while fix below is delivered as a
        // new location through the shadow manager.
        val fix = location(step.getJSONObject("lastKnown"))
        locations.setLastKnownLocation(fix.provider, fix)
        out(JSONObject().put("step", "lastKnown").put("provider", fix.provider).put("time", fix.time))
      }
      step.has("fix") -> {
        val fix = location(step.getJSONObject("fix"))
        locations.simulateLocation(fix)
        out(JSONObject().put("step", "fix").put("provider", fix.provider).put("time", fix.time))
      }
      step.has("wechatIntent") -> wechatIntent(step.getJSONObject("wechatIntent"))
      step.has("wechatEntry") -> {
        // Every extra is stored as a string via toString, so a JSON number 5 arrives as "5".
        val intent = Intent(application, WXEntryActivity::class.java)
        step.getJSONObject("wechatEntry").optJSONObject("extras")?.let { extras ->
          extras.keys().forEach { intent.putExtra(it, extras.get(it).toString()) }
        }
        // The activity is only created, not started, and its isFinishing is reported straight
        // afterwards.
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()
        out(JSONObject().put("step", "wechatEntry").put("finishing", activity.isFinishing))
      }
      step.has("browser") -> {
        // The user's part in the browser that sign-in opened.
        val shown = LogtoBrowser.current
        // Any value other than "cancel" signs in and needs a user key. Without one, getString
        // throws and the step prints a failed line.
        val returned = if (step.getString("browser") == "cancel") LogtoBrowser.cancel() else LogtoBrowser.signIn(step.getString("user"))
        out(JSONObject().put("step", "browser").put("shown", shown?.toString()).put("returned", returned))
      }
      step.has("wechatResponse") -> {
        val response = step.getJSONObject("wechatResponse")
        // Without an earlier wechatIntent, a new activity is built but never created before onResp
        // is called on it.
        val activity = payActivity ?: Robolectric.buildActivity(WXPayEntryActivity::class.java).get()
        // The pay command gives a PayResp, and any other type gives a bare response that reports
        // that type and passes checkArgs.
        val type = response.optInt("type", ConstantsAPI.COMMAND_PAY_BY_WX)
        val resp = if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
          PayResp()
        } else {
          object : BaseResp() {
            override fun getType() = type
            override fun checkArgs() = true
          }
        }
        resp.errCode = response.optInt("errCode")
        // isNull is true both for an absent key and for JSON null, so either one leaves errStr
        // null. errCode defaults to 0.
        resp.errStr = if (response.isNull("errStr")) null else response.getString("errStr")
        activity.onResp(resp)
        out(JSONObject().put("step", "wechatResponse").put("finishing", activity.isFinishing))
      }
      step.has("view") -> createView(step.getJSONObject("view"))
      step.has("props") -> {
        // Needs a map view from an earlier view step. Otherwise mapView!! throws and the step is
        // reported as failed.
        host.updateProps(MAP, mapView!!, fromJson(step.getJSONObject("props")) as Map<String, Any?>)
        out(JSONObject().put("step", "props").put("names", JSONArray(step.getJSONObject("props").keys().asSequence().toList())))
      }
      step.has("tap") -> {
        val point = step.getJSONObject("tap")
        val (x, y) = point.getDouble("x").toFloat() to point.getDouble("y").toFloat()
        val time = SystemClock.uptimeMillis()
        // Down and up share one timestamp and no clock time passes afterwards, so any confirmation
        // that waits on time needs a later wait step.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
          val event = MotionEvent.obtain(time, time, action, x, y, 0)
          mapView!!.dispatchTouchEvent(event)
          event.recycle()
        }
        out(JSONObject().put("step", "tap").put("x", x.toDouble()).put("y", y.toDouble()))
      }
      step.has("style") -> {
        // The map's part: what the style holds now.
        val map = (mapView as ViewGroup).getChildAt(0) as MapView
        val style = map.mapboxMap.style
        val layers = JSONArray()
        // If the style has not loaded, the line reports loaded false with an empty layers array.
        style?.styleLayers?.forEach { layer -> layers.put(JSONObject().put("id", layer.id).put("type", layer.type)) }
        val line = JSONObject().put("step", "style").put("loaded", style != null).put("layers", layers)
        step.optJSONArray("properties")?.let { wanted ->
          val values = JSONObject()
          for (index in 0 until wanted.length()) {
            // Each entry is "layer:property" split at the first colon, so "a:b:c" gives layer "a"
            // and property "b:c". An entry with no colon fails the destructuring and the step.
            val (layer, property) = wanted.getString(index).split(":", limit = 2)
            // Results are keyed by the full entry string, and a missing style gives JSON null.
            values.put(wanted.getString(index), toJson(style?.getStyleLayerProperty(layer, property)?.contents))
          }
          line.put("properties", values)
        }
        out(line)
      }
      step.has("mapRequest") -> {
        // The map's part: a request through the interceptor the view installed.
        val request = step.getJSONObject("mapRequest")
        val headers = HashMap<String, String>()
        request.optJSONObject("headers")?.let { given -> given.keys().forEach { headers[it] = given.getString(it) } }
        // The request goes through whatever interceptor is registered with the factory. A result
        // with no request or response prints null for those fields.
        val result = HttpServiceFactory.intercept(HttpRequest.Builder().url(request.getString("url")).headers(headers).build())
        out(
          JSONObject().put("step", "mapRequest").put("url", result.request?.url)
            .put("headers", toJson(result.request?.headers)).put("response", result.response?.code)
        )
      }
      step.has("trimMemory") -> {
        application.onTrimMemory(step.getInt("trimMemory"))
        out(JSONObject().put("step", "trimMemory").put("level", step.getInt("trimMemory")))
      }
      step.has("crash") -> {
        // The system's record of an earlier process that crashed.
        val crash = step.getJSONObject("crash")
        // Unrecognised reasons, and a missing reason, fall back to an ordinary crash.
        val reason = when (crash.optString("reason", "crash")) {
          "anr" -> ApplicationExitInfo.REASON_ANR
          "native" -> ApplicationExitInfo.REASON_CRASH_NATIVE
          else -> ApplicationExitInfo.REASON_CRASH
        }
        // The record is added to the shadow activity manager, so app code that asks for past exit
        // info finds it.
        shadowOf(application.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
          ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(reason)
            .setDescription(crash.optString("description")).setProcessName(application.packageName)
            .setTimestamp(System.currentTimeMillis() - crash.optLong("ageMs", 0)).build()
        )
        out(JSONObject().put("step", "crash").put("reason", crash.optString("reason", "crash")))
      }
      step.has("crashFile") -> {
        // A crash file that an earlier run wrote.
        val file = step.getJSONObject("crashFile")
        // The parent directories are created first, so the very first file can be written.
        File(application.filesDir, "expo-app-metrics/crashes/${file.getString("name")}").apply {
          parentFile!!.mkdirs()
          writeText(file.getString("content"))
        }
        out(JSONObject().put("step", "crashFile").put("name", file.getString("name")))
      }
      step.has("pendingErrors") -> {
        // JavaScript errors that an earlier run left pending.
        application.getSharedPreferences(PendingErrorStore.PREFERENCES, Context.MODE_PRIVATE).edit()
          .putString(PendingErrorStore.KEY, step.getJSONArray("pendingErrors").toString()).commit()
        out(JSONObject().put("step", "pendingErrors").put("count", step.getJSONArray("pendingErrors").length()))
      }
      step.has("compose") -> compose(step.getJSONObject("compose"))
      step.has("destroy") -> {
        val view = mapView!!
        host.destroyView(MAP, view)
        (view.parent as ViewGroup).removeView(view)
        // Clearing the field makes later props, tap and style steps fail until a new view step.
        mapView = null
        out(JSONObject().put("step", "destroy"))
      }
      step.has("screenshot") -> {
        // The whole decor view is drawn, so the screenshot shows whatever the activity currently
        // holds, not only the map.
        val root = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value has no effect.
        File(step.getString("screenshot")).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out(JSONObject().put("step", "screenshot").put("file", step.getString("screenshot")).put("width", root.width).put("height", root.height))
      }
      else -> out(JSONObject().put("step", step.keys().next()).put("failed", "unknown step"))
    }
  }

  /**
   * Null until a view step succeeds, and reset to null by destroy.
   */
  private var mapView: View? = null

  /** The host's part: the native map view in MainActivity at the given size, with props. */
  @Suppress("UNCHECKED_CAST")
  private fun createView(step: JSONObject) {
    val activity = controller.get()
    // The listener is installed before the view exists, so events sent during creation and the
    // first props are printed too.
    host.viewEventListener = { _, name, payload -> out(JSONObject().put("event", name).put("payload", toJson(payload))) }
    val view = try {
      host.createView(MAP, activity)
    } catch (error: Exception) {
      // A failure thrown inside a reflective call arrives wrapped, so the inner exception's
      // message is the one reported.
      val cause = (error as? java.lang.reflect.InvocationTargetException)?.targetException ?: error
      out(JSONObject().put("step", "view").put("error", cause.message))
      return
    }
    // Props are applied before the view is attached. Width and height default to 1080 by 1920.
    host.updateProps(MAP, view, fromJson(step.optJSONObject("props") ?: JSONObject()) as Map<String, Any?>)
    activity.setContentView(FrameLayout(activity).apply {
      addView(view, FrameLayout.LayoutParams(step.optInt("width", 1080), step.optInt("height", 1920)))
    })
    mapView = view
    // One frame, so the view is laid out at its size.
    passTime(FRAME_MS)
    out(JSONObject().put("step", "view").put("width", step.optInt("width", 1080)).put("height", step.optInt("height", 1920)))
  }

  /** The host's part for @expo/ui: a DropdownMenuGroup in MainActivity from JSON props, with menu items as children. */
  private fun compose(step: JSONObject) {
    val activity = controller.get()
    val json = step.optJSONObject("props") ?: JSONObject()
    // Absent keys give null fields. containerColor is read with Color.parseColor, for example
    // "#C82828", and an absent or empty value gives null.
    val props = DropdownMenuGroupProps(
      shapes = json.optJSONObject("shapes")?.let { MenuShapePosition(it.getInt("index"), it.getInt("count")) },
      containerColor = json.optString("containerColor").takeIf { it.isNotEmpty() }?.let { Color.valueOf(Color.parseColor(it)) },
      tonalElevation = if (json.has("tonalElevation")) json.getDouble("tonalElevation").toFloat() else null,
      shadowElevation = if (json.has("shadowElevation")) json.getDouble("shadowElevation").toFloat() else null,
      modifiers = (fromJson(json.optJSONArray("modifiers") ?: JSONArray()) as List<*>).map { modifier ->
        (modifier as Map<*, *>).entries.associate { (key, value) -> key.toString() to DynamicFromObject(value) }
      },
    )
    // Children are labels, and each becomes a menu item whose click prints an onItemClick line
    // with that label.
    val labels = (fromJson(step.optJSONArray("children") ?: JSONArray()) as List<*>).map { it.toString() }
    // Events the group sends through the scope are printed with their payload converted to JSON.
    val scope = FunctionalComposableScope(host.appContext, UIComposableScope(), { name, payload ->
      out(JSONObject().put("event", name).put("payload", toJson(payload)))
    }) {
      labels.forEach { label -> DropdownMenuItem(text = { Text(label) }, onClick = { out(JSONObject().put("event", "onItemClick").put("label", label)) }) }
    }
    val view = ComposeView(activity).apply { setContent { scope.DropdownMenuGroupContent(props) } }
    activity.setContentView(view)
    // Two frames of clock time let composition and layout settle before the size is read.
    passTime(FRAME_MS * 2)
    out(JSONObject().put("step", "compose").put("width", view.width).put("height", view.height).put("children", labels.size))
  }

  /**
   * Re-read on each use, so it always wraps the application's current location manager.
   */
  private val locations get() = shadowOf(application.getSystemService(LocationManager::class.java))

  /**
   * The provider defaults to GPS, accuracy is only set when given, and the time is now minus
   * ageMs.
   */
  private fun location(fix: JSONObject) = Location(fix.optString("provider", LocationManager.GPS_PROVIDER)).apply {
    latitude = fix.getDouble("latitude")
    longitude = fix.getDouble("longitude")
    if (fix.has("accuracy")) accuracy = fix.getDouble("accuracy").toFloat()
    time = System.currentTimeMillis() - fix.optLong("ageMs", 0)
  }

  /** WeChat's part: opens WXPayEntryActivity with an intent, after saving an app ID if one is given. */
  private fun wechatIntent(step: JSONObject) {
    // The app ID is saved before the activity is created, so it is already stored by the time the
    // activity starts.
    if (step.has("savedAppId")) {
      application.getSharedPreferences(WECHAT_PAY_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(WECHAT_PAY_APP_ID_KEY, step.getString("savedAppId")).commit()
    }
    val intent = Intent(application, WXPayEntryActivity::class.java)
    step.optJSONObject("extras")?.let { extras -> extras.keys().forEach { intent.putExtra(it, extras.get(it).toString()) } }
    val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).create().get()
    payActivity = activity
    out(JSONObject().put("step", "wechatIntent").put("finishing", activity.isFinishing))
  }

  private fun call(step: JSONObject) {
    // Only the first dot separates, so "Mod.fn.x" calls function "fn.x" on module "Mod". A call
    // value without a dot fails the destructuring.
    val (module, function) = step.getString("call").split(".", limit = 2)
    val args = fromJson(step.optJSONArray("args") ?: JSONArray()) as List<*>
    val id = nextCall++
    pending[id] = host.callFunction(module, function, args)
    out(JSONObject().put("step", "call").put("id", id).put("call", step.getString("call")))
    // A call that finishes within a second prints its settled line here. One that does not gets a
    // pending line and settles in a later pass.
    settle(1000)
    if (pending.containsKey(id)) out(JSONObject().put("event", "pending").put("id", id))
  }

  /** Moves the main looper's clock frame by frame, so each frame's animations and layout run. */
  private fun passTime(ms: Long) {
    // Time moves in frame-sized chunks, so 40 ms runs as 16, 16 and 8, each followed by a short
    // sleep and one settle pass.
    var left = ms
    while (left > 0) {
      val step = minOf(left, FRAME_MS)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      left -= step
      // Background threads (fetches, mesh loads) get a little real time each frame.
      Thread.sleep(2)
      // A single pass per frame prints calls that finished and host log lines as time moves.
      settle(0)
    }
  }

  /** Runs the main looper for up to [realMs] of real time while calls are open, printing settled ones. */
  private fun settle(realMs: Long, untilQuiet: Boolean = true) {
    // The deadline is real time, while the looper's clock does not move in this method.
    val end = System.nanoTime() + realMs * 1_000_000
    do {
      shadowOf(Looper.getMainLooper()).idle()
      // filter copies the matches first, so removing them from pending during forEach is allowed.
      pending.entries.filter { it.value.isDone }.forEach { (id, promise) ->
        pending.remove(id)
        out(result(id, promise))
      }
      HostLog.drain().forEach { out(JSONObject().put("host", it)) }
      // By default the wait ends as soon as no call is open. With untilQuiet false, it always runs
      // until the deadline.
      if (untilQuiet && pending.isEmpty()) break
      Thread.sleep(5)
    } while (System.nanoTime() < end)
  }

  /**
   * Only called for futures that are already done, so get returns at once, with either the value
   * or an ExecutionException.
   */
  private fun result(id: Int, promise: CompletableFuture<Any?>): JSONObject {
    val line = JSONObject().put("event", "settled").put("id", id)
    return try {
      line.put("result", toJson(promise.get()))
    } catch (error: ExecutionException) {
      // The failure cause is turned into a coded exception so that each error line carries a code
      // and a message.
      val coded = CodedException.of(error.cause ?: error)
      line.put("error", JSONObject().put("code", coded.code).put("message", coded.message))
    }
  }

  /**
   * One JSON object per line on standard output is the whole output format.
   */
  private fun out(line: JSONObject) = println(line)

  companion object {
    // The view name used both to create and to destroy the native map view.
    const val MAP = "DailySyncNativeMap"
    // Frame length used by passTime. One view step passes one frame, and compose passes two.
    const val FRAME_MS = 16L

    // Turns org.json values into plain Kotlin ones, recursively, with JSON null becoming null. For
    // example {"a":[1,null]} becomes a map from "a" to the list [1, null].
    fun fromJson(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
      else -> value
    }

    // The reverse of fromJson for printing. Maps and iterables are converted recursively, and any
    // other value is wrapped by JSONObject.wrap, falling back to its toString when it cannot be
    // wrapped.
    fun toJson(value: Any?): Any = when (value) {
      null, Unit -> JSONObject.NULL
      is Map<*, *> -> JSONObject().apply { value.forEach { (key, item) -> put(key.toString(), toJson(item)) } }
      is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
      else -> JSONObject.wrap(value) ?: value.toString()
    }
  }
}
