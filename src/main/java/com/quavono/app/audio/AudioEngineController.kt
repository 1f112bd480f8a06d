/*
 * Runs the receiver side of an audio link. It owns a native playback engine, a UDP receiver that
 * pushes packets into it, an optional microphone uplink and an audio route monitor. start() builds
 * these on a single-threaded coroutine scope. Two loops then run on that scope: a 50 ms control
 * tick and a 250 ms watchdog. The control tick reads engine stats, steers target water and
 * resample ratio through LatencyController, re-prefills or grows the buffer after underruns,
 * writes a CSV trace and ducks the mic. The watchdog turns error callbacks, stalled callbacks and
 * route changes into reopen(). All UI state leaves through publish() into QuavoNoStateHolder.
 */
package com.quavono.app.audio

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.quavono.app.QuavoNoStateHolder
import com.quavono.app.LinkPhase
import com.quavono.app.ReceiverSettings
import com.quavono.app.ReceiverState
import com.quavono.app.net.NetworkSnapshot
import com.quavono.app.net.UdpReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * The orchestrator: owns the native engine, the UDP receiver, the mic uplink, the route monitor, and runs
 * two loops on a single background dispatcher — control (latency, ducking, status) and watchdog
 * (engine/route health, first packet). Everything bad (dead stream, error callback, route change)
 * funnels into [reopen]; everything the user sees goes through [publish].
 *
 * The optional [onLogLine] callback receives each timestamped log line; it defaults to a no-op.
 */
class AudioEngineController(
    private val context: Context,
    private val onLogLine: (String) -> Unit = {},
) : AutoCloseable {

  // SupervisorJob keeps one failed child from cancelling the others. limitedParallelism(1) runs at
  // most one of this scope's coroutines at a time, so the loops, start, teardown and reopens
  // interleave only at suspension points.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

  // ---- components -----------------------------------------------------------------------------
  private var engine: NativeAudioEngine? = null
  // Set and cleared only inside scope coroutines. Its snapshot feeds phase, the status text and
  // ducking.
  private var receiver: UdpReceiver? = null
  // Non-null only after MicUplink.start() returned true.
  private var micUplink: MicUplink? = null
  private var routeMonitor: AudioRouteMonitor? = null
  private val latency = LatencyController()

  // ---- loops ----------------------------------------------------------------------------------
  private var controlJob: Job? = null
  private var watchdogJob: Job? = null

  // ---- latest stats + UI-facing state ---------------------------------------------------------
  private val statsBuffer = DoubleArray(StatsIndex.COUNT)
  // Replaced whole every control tick. @Volatile lets readers outside the scope, such as the
  // report builder, see the newest snapshot reference.
  @Volatile private var stats: EngineStats = EngineStats.EMPTY
  // Holds at most HISTORY_POINTS samples because pushWaterHistory drops the oldest first.
  private val waterHistory = ArrayDeque<Float>(HISTORY_POINTS + 1)
  // Holds at most MAX_LOG_LINES lines. The oldest is dropped in log().
  private val logLines = ArrayDeque<String>(MAX_LOG_LINES + 1)
  private var phase: LinkPhase = LinkPhase.STOPPED
  private var settings: ReceiverSettings = ReceiverSettings()

  // verification / reopen bookkeeping
  private var reopenCount = 0
  private var lastReopenReason: String? = null
  // -1 never matches a real callback count, so the first watchdog tick after start or reopen
  // always counts as an advance.
  private var lastCallbackCount = -1L
  private var lastCallbackAdvanceMs = 0L
  private var startedAtMs = 0L
  private var firstPacketSeen = false
  private var beepPromptVisible = false
  // null means the user has not answered the beep prompt yet.
  private var beepConfirmed: Boolean? = null
  private val paramWarnings = mutableListOf<String>()
  private var reportSeq = 0

  // latency / buffer policy bookkeeping (loop-local)
  private var bufferBursts = START_BUFFER_BURSTS
  // Per-tick minimum water values for the last WATER_WINDOW_TICKS ticks, about 1 s at the 50 ms
  // cadence.
  private val waterMinWindow = ArrayDeque<Double>(WATER_WINDOW_TICKS + 1)
  private var lastUnderrunEvents = 0L
  private var lastUnderrunLogMs = 0L
  private var lastBufferBumpMs = 0L
  private var lastBufferBumpUnderruns = 0L
  private var lastPrefillRequestMs = 0L
  // 0 means no post-underrun settle check is pending. Otherwise it holds the time of the first
  // underrun in the current burst.
  private var underrunPendingCheckMs = 0L
  private var controlWarm = false
  private var tick = 0
  private var targetWaterMs = START_WATER_MS
  private var waterMinMs = 0.0
  private var waterAvgMs = 0.0
  private var waterSessionMinMs = 0.0
  private var jitterP99Ms = 0.0
  private var jitterP50Ms = 0.0
  @Volatile private var gainValue = 1f

  // ---- trace log ------------------------------------------------------------------------------
  private var traceWriter: BufferedWriter? = null
  private var lastTraceMs = 0L

  // true from the moment the start coroutine creates the engine until the stop coroutine clears
  // it.
  val isRunning: Boolean get() = engine != null
  // true from start() until stop(), on the caller's thread, so a start whose coroutine has not run
  // yet still counts and a start right after stop() is not ignored.
  private var started = false

  /** Open and start everything: native stream, receiver, route monitor, loops. Idempotent-ish. */
  fun start(newSettings: ReceiverSettings) {
    // A session that is already started is not started again.
    if (started) return
    started = true
    settings = newSettings
    QuavoNoStateHolder.updateSettings(newSettings)
    phase = LinkPhase.LISTENING
    publish("正在打开音频设备…")

    // Device opening and component wiring run on the scope, so they never overlap a control or
    // watchdog tick.
    scope.launch {
      val targetEngine = NativeAudioEngine().also { engine = it }
      // A non-zero return code is only logged. Setup continues so packets are still received and
      // the watchdog can reopen later.
      val rc = targetEngine.start(Protocol.SAMPLE_RATE, newSettings.requestExclusive, newSettings.mediaUsage)
      if (rc != 0) log("音频流开流失败，返回码 $rc（继续尝试收包）")
      targetEngine.setTargetWaterFrames(Protocol.msToFrames(START_WATER_MS))
      targetEngine.setResampleRatio(1.0)
      latency.reset()
      paramWarnings.clear()
      lastUnderrunEvents = 0
      lastUnderrunLogMs = 0L
      underrunPendingCheckMs = 0L
      lastPrefillRequestMs = 0L
      lastBufferBumpMs = 0L
      lastBufferBumpUnderruns = 0L
      bufferBursts = START_BUFFER_BURSTS
      openTrace()
      waterMinWindow.clear()
      lastCallbackCount = -1
      firstPacketSeen = false
      waterHistory.clear()
      reopenCount = 0
      lastReopenReason = null
      beepPromptVisible = false

      // receiver
      val rx = UdpReceiver(
          port = newSettings.port,
          externalFrameConsumer = { refFrame, buf, offset, frames -> targetEngine.push(refFrame, buf, offset, frames) },
          onJitterMicros = { latency.onJitter(it) },
          reportPayload = { buildReport(it) },
          onGainCommand = { g -> runCatching { targetEngine.setGain(g) }; gainValue = g },
      )
      // Stored before rx.start() so stop() can close it even when binding the port fails.
      receiver = rx
      runCatching { rx.start() }.onFailure {
        log("UDP 端口 ${newSettings.port} 打不开：${it.message}")
        phase = LinkPhase.FAULT
      }

      // startedAtMs is the zero point of the trace's elapsedSec column. Setting
      // lastCallbackAdvanceMs here gives the watchdog a full STALL_THRESHOLD_MS before it may
      // declare a stall.
      startedAtMs = SystemClock.elapsedRealtime()
      lastCallbackAdvanceMs = startedAtMs

      // route monitor
      routeMonitor = AudioRouteMonitor(context) { reason -> onRouteChanged(reason) }.also { it.start() }

      log("开始监听 UDP ${newSettings.port}，请求 ${if (newSettings.requestExclusive) "独占" else "共享"}模式")
      if (newSettings.micEnabled) startMic()
      startLoops()
      publish("等待 PC 数据…")
    }
  }

  // Settings are stored right away. A port change is not applied to the running receiver; only a
  // change to the mic processing options restarts an active uplink.
  fun updateSettings(newSettings: ReceiverSettings) {
    // A port change needs a restart of the receiver; surface that need, don't silently half-apply.
    val portChanged = newSettings.port != settings.port && receiver != null
    val micProcChanged = newSettings.micVoiceMode != settings.micVoiceMode ||
        newSettings.micAec != settings.micAec || newSettings.micNs != settings.micNs ||
        newSettings.micAgc != settings.micAgc
    settings = newSettings
    if (portChanged) log("端口变更需要重启接收：请先停止再启动")
    if (micProcChanged && micUplink != null) {
      log("麦克风处理参数变更，正在重新打开采集…")
      stopMic()
      startMic()
    }
  }

  // Both loops are cancelled on the caller's thread. Component teardown is queued on the serial
  // scope, so it runs after any tick already in progress. isRunning stays true until that
  // coroutine clears engine.
  fun stop() {
    started = false
    controlJob?.cancel(); controlJob = null
    watchdogJob?.cancel(); watchdogJob = null
    scope.launch {
      stopMic()
      closeTrace()
      receiver?.close(); receiver = null
      routeMonitor?.stop(); routeMonitor = null
      engine?.stop(); engine?.close(); engine = null
      phase = LinkPhase.STOPPED
      log("已停止")
      publish("已停止")
    }
  }

  // Without an engine only the log line is written.
  fun playTestBeep() {
    engine?.playBeep()
    log("播放测试音（1 kHz / 400 ms）")
  }

  fun confirmBeep(heard: Boolean) {
    beepConfirmed = heard
    beepPromptVisible = false
    if (heard) log("用户确认听到测试音")
    else log("用户表示没听到测试音：请检查媒体音量/输出设备/是否被重路由到蓝牙")
    publish(if (heard) "已确认出声" else "请注意：用户未确认听到测试音")
  }

  fun requestReopen(reason: String) {
    scope.launch { reopen(reason) }
  }

  // =============================================================================================
  // Loops
  // =============================================================================================

  private fun startLoops() {
    // Each loop waits first and then ticks. runCatching keeps the loop alive after an exception
    // and turns it into a log line.
    controlJob = scope.launch {
      while (isActive) {
        delay(CONTROL_INTERVAL_MS)
        runCatching { controlTick() }.onFailure { log("控制闭环异常：${it.message}") }
      }
    }
    watchdogJob = scope.launch {
      while (isActive) {
        delay(WATCHDOG_INTERVAL_MS)
        runCatching { watchdogTick() }.onFailure { log("看门狗异常：${it.message}") }
      }
    }
  }

  /** 50 ms cadence: pull callback stats, run the real-time policy, publish the fast UI fields. */
  private fun controlTick() {
    // Ticks do nothing before the start coroutine has created the engine or after stop has cleared
    // it.
    val currentEngine = engine ?: return
    currentEngine.readStats(statsBuffer)
    val s = EngineStats.from(statsBuffer)
    stats = s

    // ---- underrun attribution ----
    val underrunDelta = s.underrunEvents - lastUnderrunEvents
    // underrunEvents is cumulative. The delta is the number of new underruns since the previous
    // tick. start() resets the baseline to 0.
    lastUnderrunEvents = s.underrunEvents

    // ---- latency target ----
    waterMinWindow.addLast(s.waterMinMs)
    // The deque is never empty after addLast, so min() cannot throw. Example: window [12.0, 8.5,
    // 10.0] gives waterMin 8.5 and waterAvg 10.17.
    while (waterMinWindow.size > WATER_WINDOW_TICKS) waterMinWindow.removeFirst()
    val waterMin = waterMinWindow.min()
    val waterAvg = if (waterMinWindow.isEmpty()) 0.0 else waterMinWindow.average()
    // Converts frames to ms at 48 kHz. For example, 960 frames become 20.0 ms.
    val waterSessionMin = s.waterAtCallbackMinFrames / 48.0
    val nowMs = SystemClock.elapsedRealtime()
    // A manual target water level overrides the automatic one.
    val live = QuavoNoStateHolder.liveSettings
    // null tells LatencyController to choose the target itself.
    val fixedTarget = if (live.autoTargetWater) null else live.manualTargetWaterMs

    val decision = latency.update(
        waterMinMs = waterMin,
        waterAvgMs = waterAvg,
        underrunDelta = underrunDelta,
        framesPerBurst = s.framesPerBurst,
        bufferMs = s.bufferMs,
        nowMs = nowMs,
        fixedTargetMs = fixedTarget?.toDouble(),
    )
    // The decision is pushed to the engine at once, so the callback uses the new target and ratio
    // from its next cycle.
    currentEngine.setTargetWaterFrames(decision.targetFrames)
    currentEngine.setResampleRatio(decision.ratio)
    targetWaterMs = decision.targetMs
    jitterP99Ms = decision.jitterP99Ms
    jitterP50Ms = decision.jitterP50Ms
    waterMinMs = waterMin
    waterAvgMs = waterAvg
    waterSessionMinMs = waterSessionMin
    // True once a prefill has been configured and has finished.
    controlWarm = s.prefillFrames > 0 && !s.prefillActive

    // ---- underrun follow-through (rate-limited logging + re-prefill + buffer growth) ----
    if (underrunDelta > 0) {
      // Only the first underrun of a burst starts the settle timer. Later ones keep the original
      // start time.
      if (underrunPendingCheckMs <= 0L) underrunPendingCheckMs = nowMs
      if (nowMs - lastUnderrunLogMs >= UNDERRUN_DEBOUNCE_MS) {
        lastUnderrunLogMs = nowMs
        log("欠载（水位最低 ${"%.1f".format(waterMin)} ms / 目标 ${"%.1f".format(decision.targetMs)} ms）")
      }
    } else if (underrunPendingCheckMs > 0L && nowMs - underrunPendingCheckMs >= UNDERRUN_SETTLE_MS) {
      underrunPendingCheckMs = 0L
      // After the settle window: if the water still sits below half the target, re-prefill
      // (at most once a second). If it is back up well above target, the hitch was a transient
      // stall and the ratio/frame dropping absorbs the backlog.
      val refillThreshold = decision.targetMs * 0.5
      // Example with target 30 ms: the threshold is 15 ms. Water at 12 ms requests a prefill, at
      // most once per UNDERRUN_DEBOUNCE_MS. Water at 40 ms is above 36 ms and is only logged as a
      // transient stall.
      if (s.waterMs < refillThreshold && nowMs - lastPrefillRequestMs >= UNDERRUN_DEBOUNCE_MS) {
        lastPrefillRequestMs = nowMs
        currentEngine.requestPrefill()
        log("欠载后水位仍偏低（${"%.1f".format(s.waterMs)} ms < 目标一半），重新垫水位")
      } else if (s.waterMs > decision.targetMs + 6.0) {
        log("停顿型欠载：积压已回填到 ${"%.1f".format(s.waterMs)} ms，靠比率/丢帧消化")
      }
    }

    // ---- buffer growth policy (capped: each growth adds latency to every packet) ----
    maybeGrowBuffer(currentEngine, nowMs)

    // ---- histories ----
    pushWaterHistory(s.waterMs)

    // ---- trace ----
    writeTraceRow(nowMs, waterMin, decision.targetMs)

    // ---- downlink peak for talk-over ducking ----
    val peak = receiver?.snapshot?.downlinkPeak ?: 0.0
    // Runs every tick, at full 50 ms resolution, so the duck hold time is tracked closely.
    updateDucking(nowMs, peak)

    // ---- publish (every other tick) ----
    tick++
    if (tick % 2 != 0) return
    val net = receiver?.snapshot ?: NetworkSnapshot()
    // Recomputed from scratch on each publish. A FAULT set by reopen() is replaced here on the
    // next even tick; a receiver that could not bind its port stays in FAULT. STREAMING needs at
    // least one packet and an arrival within the last second.
    phase = when {
      receiver?.isRunning != true -> LinkPhase.FAULT
      s.errorPending -> LinkPhase.REOPENING
      net.packetsReceived > 0 && net.lastArrivalAgeMs < 1000 -> LinkPhase.STREAMING
      else -> LinkPhase.LISTENING
    }
    publish(statusTextFor(phase, net))
  }

  /** Conservative buffer growth: only on scheduling gaps near the buffer size or repeated underruns. */
  private fun maybeGrowBuffer(currentEngine: NativeAudioEngine, nowMs: Long) {
    // Growth stops at MAX_BUFFER_BURSTS because every extra burst adds latency to all audio.
    if (bufferBursts >= MAX_BUFFER_BURSTS) return
    // After any attempt, successful or not, further growth waits BUFFER_BUMP_COOLDOWN_MS.
    if (nowMs - lastBufferBumpMs < BUFFER_BUMP_COOLDOWN_MS) return
    val gapMax = stats.schedGapMaxMs
    // Example: a 20 ms buffer gives a 16 ms threshold at 0.8 headroom. A 17 ms scheduling gap then
    // counts as a gap event.
    val gapEvent = gapMax > 0 && stats.bufferMs > 0 && gapMax >= stats.bufferMs * BUFFER_GAP_HEADROOM
    val underrunsSinceBump = stats.underrunEvents - lastBufferBumpUnderruns
    // Counts underruns since the last growth attempt, not since start.
    val underrunEvent = underrunsSinceBump >= UNDERRUNS_TO_GROW
    if (!gapEvent && !underrunEvent) return

    // Bookkeeping is updated before the request, so a rejected request still starts the cooldown
    // and resets the underrun count.
    lastBufferBumpMs = nowMs
    lastBufferBumpUnderruns = stats.underrunEvents
    val burstFrames = stats.framesPerBurst
    // Converts the burst to ms at 48 kHz. For example, 192 frames become 4.0 ms. A value of 0
    // means the burst size is unknown.
    val burstMs = if (burstFrames > 0) burstFrames * 1000.0 / Protocol.SAMPLE_RATE else 0.0
    val wanted = BufferSizing.nextBursts(targetWaterMs, burstMs, bufferBursts, MAX_BUFFER_BURSTS)
    // Returns the size in frames the device actually granted. A value of 0 or less is treated as
    // failure.
    val actual = currentEngine.setBufferSizeInBursts(wanted)
    val cause = when {
      underrunEvent -> "欠载 +$underrunsSinceBump 次"
      else -> "回调间隔 ${"%.1f".format(gapMax)} ms 逼近缓冲 ${"%.1f".format(stats.bufferMs)} ms"
    }
    if (actual > 0 && burstFrames > 0) {
      // Integer division. 576 frames with 192-frame bursts gives 3 bursts. A grant that is not a
      // whole multiple rounds down, and bufferBursts rises only if the count grew.
      val actualBursts = actual / burstFrames
      if (actualBursts > bufferBursts) {
        bufferBursts = actualBursts
        log("缓冲上调到 $bufferBursts burst（$actual 帧 / ${"%.1f".format(actual * 1000.0 / Protocol.SAMPLE_RATE)} ms）：$cause")
      } else {
        log("缓冲扩容未生效：请求 $wanted burst，设备实际仍是 $actual 帧 —— $cause")
      }
    } else {
      log("缓冲扩容失败：$cause")
    }
  }

  /** 250 ms cadence: engine health, advancing callbacks, stream error, verification, first packet. */
  private fun watchdogTick() {
    val currentEngine = engine ?: return
    val now = SystemClock.elapsedRealtime()

    // An error callback takes priority. After reopen the rest of this tick is skipped, because its
    // stats describe the old stream.
    if (stats.errorPending) {
      reopen("错误回调 onErrorAfterClose(code=${stats.lastErrorCode})")
      return
    }

    // callbacks advancing?
    if (stats.callbackCount != lastCallbackCount) {
      // The stats come from the control tick. A callback count that has not moved for more than
      // STALL_THRESHOLD_MS means the data callback has stopped.
      lastCallbackCount = stats.callbackCount
      lastCallbackAdvanceMs = now
    } else if (now - lastCallbackAdvanceMs > STALL_THRESHOLD_MS) {
      reopen("数据回调停摆 ${now - lastCallbackAdvanceMs} ms")
      return
    }

    // Runs every watchdog tick until it records at least one warning.
    verifyStreamParameters()

    // first packet → beep prompt once
    val net = receiver?.snapshot ?: NetworkSnapshot()
    // firstPacketSeen is reset only by start(). The beep prompt therefore appears once per
    // session, not after each reopen.
    if (!firstPacketSeen && net.packetsReceived > 0) {
      firstPacketSeen = true
      beepPromptVisible = true
      currentEngine.playBeep()
      log("收到第一包数据，播放测试音请用户确认")
      publish(statusTextFor(LinkPhase.STREAMING, net))
    }
  }

  /** Close and reopen the whole stream; counted even if it then fails. */
  private fun reopen(reason: String) {
    // Without an engine nothing happens and nothing is counted. Otherwise the count and reason are
    // recorded before the attempt, so failed reopens are counted too.
    val currentEngine = engine ?: return
    reopenCount++
    lastReopenReason = reason
    log("重开音频流（第 $reopenCount 次）：$reason")
    // A return code of 0 means success. Any other value moves the phase to FAULT, whose status
    // text shows lastReopenReason.
    val rc = currentEngine.reopen()
    if (rc != 0) {
      log("重开失败，返回码 $rc")
      phase = LinkPhase.FAULT
    } else {
      phase = LinkPhase.STREAMING
      // Re-apply the grown buffer size so a reopen doesn't throw the tuning away.
      if (bufferBursts > START_BUFFER_BURSTS) {
        // A new stream starts at the device default size. Requesting bufferBursts again restores
        // the earlier growth. If the device grants less, the granted count, but not less than
        // START_BUFFER_BURSTS, becomes the new baseline.
        val actual = currentEngine.setBufferSizeInBursts(bufferBursts)
        val burstFrames = stats.framesPerBurst
        if (actual > 0 && burstFrames > 0) {
          val actualBursts = actual / burstFrames
          if (actualBursts >= bufferBursts) log("重开后缓冲已恢复到 $actualBursts burst（$actual 帧）")
          else {
            bufferBursts = actualBursts.coerceAtLeast(START_BUFFER_BURSTS)
            log("重开后缓冲只恢复到 $actualBursts burst，按实际值继续")
          }
        }
      }
      // hitch evidence predates the reopen — don't let it trigger a growth
      lastBufferBumpMs = 0L
      // Underruns counted before the reopen are taken as already handled by maybeGrowBuffer.
      lastBufferBumpUnderruns = stats.underrunEvents
    }
    // Resets stall detection so the new stream gets a full threshold before it can be called
    // stalled.
    lastCallbackCount = -1
    lastCallbackAdvanceMs = SystemClock.elapsedRealtime()
    startedAtMs = SystemClock.elapsedRealtime()
    publish(statusTextFor(phase, receiver?.snapshot ?: NetworkSnapshot()))
  }

  // The route monitor may call back from any thread. The reopen is moved onto the serial scope so
  // it cannot run during a tick.
  private fun onRouteChanged(reason: String) {
    if (engine == null) return
    log("音频路由变化：$reason")
    scope.launch { reopen(reason) }
  }

  // =============================================================================================
  // Verification: mismatch reported to the user, never silently corrected
  // =============================================================================================

  private fun verifyStreamParameters() {
    // Waits until the engine reports running. Once any warning is stored the check stops, so
    // warnings are collected once per session. start() clears them.
    if (paramWarnings.isNotEmpty() || !stats.running) return
    if (stats.sampleRate != Protocol.SAMPLE_RATE) {
      paramWarnings.add("实际采样率 ${stats.sampleRate} Hz（请求 48000，已按 ${"%.4f".format(stats.baseStep)} 倍率校正）")
    }
    if (stats.channels != Protocol.CHANNELS) {
      paramWarnings.add("实际声道数 ${stats.channels}（请求 2）")
    }
    stats.exclusiveFailureText?.let { paramWarnings.add(it) }
    if (stats.framesPerBurst <= 0) {
      paramWarnings.add("拿不到 burst 大小")
    }
    // A stream whose own buffer is very small (at most 15 ms) underruns cyclically when the target
    // water level is larger than the buffer.
    if (stats.bufferMs in 0.01..15.0) {
      paramWarnings.add(
          "Oboe 缓冲仅 ${"%.1f".format(stats.bufferMs)} ms（${stats.bufferSizeFrames} 帧），而目标水位 ${"%.1f".format(targetWaterMs)} ms " +
              "—— 缓冲小于水位时会周期性欠载，已尝试自动扩容"
      )
    }
    // A result equal to OBOE_ERROR_UNIMPLEMENTED is not reported as a warning.
    if (stats.bufferSetResult != 0 && stats.bufferSetResult != OBOE_ERROR_UNIMPLEMENTED) {
      paramWarnings.add("setBufferSizeInFrames 返回 ${stats.bufferSetResult}，缓冲未能调整")
    }
    if (stats.openAttempts > 2) {
      paramWarnings.add("连共享模式都要 ${stats.openAttempts} 次尝试才成功，设备音频栈可能有问题")
    }
    // Every warning is logged together, in the tick that found them.
    for (w in paramWarnings) log("参数核对：$w")
  }

  // =============================================================================================
  // Report + publish
  // =============================================================================================

  private fun buildReport(net: NetworkSnapshot): ByteArray {
    // Reads stats once, so all engine fields in one report come from the same snapshot. The first
    // report uses sequence number 0.
    val s = stats
    return StatusReport.build(
        reportSeq = reportSeq++,
        framesPlayed = s.framesPlayed,
        packetsReceived = net.packetsReceived.toInt(),
        packetsLost = net.packetsLost.toInt(),
        underruns = s.underrunEvents.toInt(),
        waterMs = s.waterMs.toInt(),
        targetWaterMs = s.targetWaterMs.toInt(),
        jitterP99Us = net.jitterP99Us.toInt(),
        latencyMs = s.latencyMs.toInt(),
    )
  }

  // Maps a phase to its status line. The FAULT line shows the last reopen reason.
  private fun statusTextFor(phase: LinkPhase, net: NetworkSnapshot): String = when (phase) {
    LinkPhase.STOPPED -> "已停止"
    LinkPhase.LISTENING -> "等待 PC 数据（UDP ${settings.port}）"
    LinkPhase.STREAMING -> "流式中 · 水位 ${"%.1f".format(stats.waterMs)} ms"
    LinkPhase.REOPENING -> "正在重开音频流…"
    LinkPhase.FAULT -> "音频流故障：${lastReopenReason ?: "未知"}"
  }

  // 400 samples at 50 ms cover about 20 s of water history.
  private fun pushWaterHistory(waterMs: Double) {
    if (waterHistory.size >= HISTORY_POINTS) waterHistory.removeFirst()
    waterHistory.addLast(waterMs.toFloat())
  }

  // Builds a complete ReceiverState each time, so the caller never merges fields. Only the
  // update-check fields are copied from the previous state.
  private fun publish(statusText: String) {
    val net = receiver?.snapshot ?: NetworkSnapshot()
    val prior = QuavoNoStateHolder.state.value
    // keep the update (check) result across our own publishes
    QuavoNoStateHolder.publish(
        ReceiverState(
            phase = phase,
            statusText = statusText,
            engine = stats,
            network = net,
            settings = QuavoNoStateHolder.liveSettings,
            targetWaterMs = targetWaterMs,
            waterMinMs = waterMinMs,
            waterAvgMs = waterAvgMs,
            waterSessionMinMs = waterSessionMinMs,
            jitterP99Ms = jitterP99Ms,
            jitterP50Ms = jitterP50Ms,
            controlWarm = controlWarm,
            bufferBursts = bufferBursts,
            gain = gainValue,
            reopenCount = reopenCount,
            lastReopenReason = lastReopenReason,
            paramWarnings = paramWarnings.toList(),
            localAddresses = NetworkInfo.localAddresses(),
            waterHistory = waterHistory.toList(),
            beepPromptVisible = beepPromptVisible,
            beepConfirmed = beepConfirmed,
            log = synchronized(logLines) { logLines.toList() },
            micRunning = micUplink?.isRunning == true,
            micSource = micUplink?.sourceLabel ?: "-",
            micPackets = micUplink?.packetsSent ?: 0L,
            micPeak = (micUplink?.peakLevel ?: 0.0) / 32768.0,
            micDuckGain = lastDuckGain,
            micError = micUplink?.openError,
            updateCheckText = prior.updateCheckText,
            latestVersion = prior.latestVersion,
        ),
    )
  }

  // =============================================================================================
  // Trace log
  // =============================================================================================

  private fun openTrace() {
    // Any earlier writer is closed first, so each start writes to its own file.
    closeTrace()
    runCatching {
      val dir = File(context.filesDir, "logs")
      // runCatching is inline, so this return leaves openTrace itself and traceWriter stays null.
      if (!dir.exists() && !dir.mkdirs()) {
        log("轨迹日志目录创建失败，跳过记录")
        return
      }
      // The file name carries a second-resolution timestamp, giving one CSV file per session.
      val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
      val file = File(dir, "trace-$stamp.csv")
      // The header is flushed at once, so the file is valid CSV even if no rows follow.
      traceWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 8192)
      traceWriter?.run {
        write("elapsedSec,waterMinMs,waterAvgMs,ratio,targetMs,bufferBursts,underruns,outputLatencyMs,schedGapMaxMs")
        newLine()
        flush()
      }
      log("轨迹日志：${file.absolutePath}")
    }.onFailure {
      log("轨迹日志开启失败：${it.message}")
      traceWriter = null
    }
  }

  // Errors while flushing or closing are ignored. The writer is always cleared, which turns
  // writeTraceRow into a no-op.
  private fun closeTrace() {
    runCatching { traceWriter?.flush() }
    runCatching { traceWriter?.close() }
    traceWriter = null
  }

  private fun writeTraceRow(nowMs: Long, waterMin: Double, targetMs: Double) {
    val w = traceWriter ?: return
    // Writes at most one row per TRACE_INTERVAL_MS, however often the control tick calls.
    if (nowMs - lastTraceMs < TRACE_INTERVAL_MS) return
    lastTraceMs = nowMs
    runCatching {
      val elapsedSec = (nowMs - startedAtMs) / 1000.0
      // Locale.US keeps the decimal point a dot, so the commas stay unambiguous CSV separators.
      w.write(
          "%.1f,%.2f,%.2f,%.6f,%.2f,%d,%d,%.1f,%.1f".format(
              Locale.US, elapsedSec, waterMin, waterAvgMs, stats.ratio, targetMs,
              bufferBursts, stats.underrunEvents, stats.latencyMs, stats.schedGapMaxMs),
      )
      w.newLine()
      w.flush()
    }.onFailure {
      log("轨迹日志写入失败：${it.message}")
      // After a failed write, tracing stays off until the next start.
      closeTrace()
    }
  }

  // =============================================================================================
  // Uplink mic + talk-over ducking
  // =============================================================================================

  private fun startMic() {
    // Only one uplink may exist at a time. updateSettings stops the old one before starting a new
    // one.
    if (micUplink != null) return
    val micProcessing = MicProcessing(
        voiceMode = settings.micVoiceMode,
        aec = settings.micAec,
        ns = settings.micNs,
        agc = settings.micAgc,
    )
    // The endpoint and send lambdas read receiver on each call. With no receiver, sending returns
    // false.
    val uplink = MicUplink(
        targetProvider = { receiver?.serverEndpoint() },
        onLog = { log(it) },
        processing = micProcessing,
        sender = { buffer, target -> receiver?.sendUplink(buffer, target) ?: false },
    )
    // The uplink is kept only when it started. A failed instance is discarded and only its
    // openError is logged.
    if (uplink.start()) {
      micUplink = uplink
      log("上行麦克风已开启：源 ${uplink.sourceLabel}，处理 ${uplink.processingLabel}；" +
          if (uplink.aecActive) "已启用回声消除（不再压低你的声音，可以随时插话）"
          else "平台回声消除不可用，退回半双工：下行响时自动压低")
    } else {
      log("上行麦克风启动失败：${uplink.openError ?: "未知原因"}")
    }
  }

  private fun stopMic() {
    micUplink?.stop()
    micUplink = null
  }

  // Published as duckAmount. It is 1 when the mic is not ducked.
  private var lastDuckGain = 1f
  private var duckUntilMs = 0L

  /**
   * Half-duplex fallback: drops the mic uplink gain to [DUCK_GAIN] for [DUCK_HOLD_MS] after the
   * downlink peak exceeds [DUCK_ON_PEAK], back to 1.0 once clear.
   */
  private fun updateDucking(nowMs: Long, downlinkPeak: Double) {
    // Does nothing without a mic uplink.
    val mic = micUplink ?: return
    // With platform echo cancellation active we are full duplex and never duck; half duplex is only
    // the fallback for when the device cannot cancel echo.
    if (mic.aecActive) {
      if (lastDuckGain != 1f) {
        lastDuckGain = 1f
        mic.setDuckGain(1f)
      }
      return
    }
    // Each loud downlink tick pushes the hold window forward. Example: a peak of 0.08 at 1000 ms
    // holds 0.1 gain until 1300 ms; with no louder tick, the gain returns to 1 on the first tick
    // at or after 1300 ms.
    if (downlinkPeak > DUCK_ON_PEAK) {
      duckUntilMs = nowMs + DUCK_HOLD_MS
    }
    val target = if (nowMs < duckUntilMs) DUCK_GAIN else 1f
    // setDuckGain is called only when the gain changes, not on every tick.
    if (target != lastDuckGain) {
      lastDuckGain = target
      mic.setDuckGain(target)
    }
  }

  // =============================================================================================
  // Logging
  // =============================================================================================

  private fun log(message: String) {
    // The time uses the wall clock, while the policy timings use elapsedRealtime.
    val stamped = "${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())}  $message"
    // log() runs on the scope and on callers' threads, so the deque is changed and copied under its
    // own lock.
    synchronized(logLines) {
      if (logLines.size >= MAX_LOG_LINES) logLines.removeFirst()
      logLines.addLast(stamped)
    }
    // onLogLine runs on whichever thread called log.
    onLogLine(stamped)
    Log.i("QuavoNo", message)
  }

  override fun close() {
    // stop() cancels the loops and queues teardown. The scope is cancelled after that teardown has
    // run on the serial scope, so the port and the engine are always released.
    stop()
    scope.launch { scope.cancel() }
  }

  private companion object {
    const val BUFFER_BUMP_COOLDOWN_MS = 3000L
    const val BUFFER_GAP_HEADROOM = 0.8
    const val CONTROL_INTERVAL_MS = 50L
    const val DUCK_GAIN = 0.1f
    const val DUCK_HOLD_MS = 300L
    const val DUCK_ON_PEAK = 0.06
    /**
     * 400 points at the 50 ms control cadence.
     */
    const val HISTORY_POINTS = 400
    const val MAX_BUFFER_BURSTS = 4
    const val MAX_LOG_LINES = 120
    const val OBOE_ERROR_UNIMPLEMENTED = -898
    const val STALL_THRESHOLD_MS = 400L
    const val START_BUFFER_BURSTS = 2
    const val START_WATER_MS = 30.0
    const val TRACE_INTERVAL_MS = 10000L
    const val UNDERRUNS_TO_GROW = 3L
    const val UNDERRUN_DEBOUNCE_MS = 1000L
    const val UNDERRUN_SETTLE_MS = 50L
    const val WATCHDOG_INTERVAL_MS = 250L
    /**
     * 20 ticks × 50 ms give a 1 s window for waterMin and waterAvg.
     */
    const val WATER_WINDOW_TICKS = 20
  }
}
