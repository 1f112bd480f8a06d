/*
 * Loads stored receiver settings into QuavoNoStateHolder, then uses Compose to show either the
 * onboarding flow or the main screen, wiring their callbacks to SettingsStore,
 * AudioReceiverService, DiscoveryStore and the update checker. Starting the receiver goes through
 * a microphone permission check. When a request is needed, pendingStart records that a start is
 * waiting so the permission result callback can finish it. At launch a quiet update check runs,
 * and its outcome is published as a status label through QuavoNoStateHolder.
 */
package com.quavono.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.quavono.app.ui.QuavoNoTheme
import com.quavono.app.update.UpdateChecker
import com.quavono.app.update.UpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var settingsStore: SettingsStore
    /**
     * Set just before a microphone permission request made on the way to starting the service, and
     * read and cleared by the permission result callback.
     */
    private var pendingStart = false
    // 非 null 时弹"发现新版本"对话框（版本号）
    private val updateDialogVersion = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsStore = SettingsStore(this)
        // Runs before setContent so the first composition already sees the saved settings rather
        // than the holder's defaults.
        QuavoNoStateHolder.updateSettings(settingsStore.load())

        setContent {
            val state by QuavoNoStateHolder.state.collectAsState()
            val onSettings: (ReceiverSettings) -> Unit = { s ->
                settingsStore.save(s)
                QuavoNoStateHolder.updateSettings(s)
            }
            // Seeded once from the store and remembered, so closing onboarding keeps the main
            // screen shown across recompositions.
            var showOnboarding by remember { mutableStateOf(!settingsStore.onboardingDone()) }
            if (showOnboarding) {
                QuavoNoTheme {
                    OnboardingScreen(
                        onSettings = onSettings,
                        liveSettings = QuavoNoStateHolder.liveSettings,
                        onDone = {
                            showOnboarding = false
                            settingsStore.markOnboardingDone()
                            if (QuavoNoStateHolder.state.value.isRunning && needsMicPermission()) {
                                // Only reached when the receiver is already running and the
                                // microphone is enabled but not granted, so the start is deferred
                                // to the permission callback.
                                QuavoNoStateHolder.clearLog()
                                pendingStart = true
                                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    )
                }
            } else {
            // 保持亮屏（需要时）
            LaunchedEffect(state.settings.keepScreenOn) {
                // The effect reruns whenever keepScreenOn changes. The flag is always added first
                // and cleared when the setting is off, so true leaves it set and false ends with
                // it cleared.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                if (!state.settings.keepScreenOn) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            QuavoNoTheme {
                MainScreen(
                    liveSettings = QuavoNoStateHolder.liveSettings,
                    onSettings = onSettings,
                    onStart = {
                        // 开始新连接，清日志缓冲
                        QuavoNoStateHolder.clearLog()
                        if (needsMicPermission()) {
                            pendingStart = true
                            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            // The microphone is either disabled or already granted, so the service
                            // can start without waiting for a permission result.
                            requestNotificationPermissionIfNeeded()
                            AudioReceiverService.start(this)
                        }
                    },
                    onStop = { AudioReceiverService.stop(this) },
                    onScan = { DiscoveryStore.start(applicationContext) },
                    onPickBottomPort = { _, _ -> },
                    onPickTopPort = { _, _ -> },
                    onClearPorts = {},
                    onClearLog = { QuavoNoStateHolder.clearLog() },
                    onOpenDownload = { openDownloadPage() },
                    onRecheckUpdate = { checkUpdates(quiet = false, manual = true) }
                )
            }
            } // end else (not onboarding)
            updateDialogVersion.value?.let { version ->
                QuavoNoTheme {
                    UpdateDialog(
                        version = version,
                        currentVersion = currentVersion(),
                        onDownload = { openDownloadPage(); updateDialogVersion.value = null },
                        onSkip = { settingsStore.markUpdateSkipped(version); updateDialogVersion.value = null },
                        onLater = { updateDialogVersion.value = null },
                    )
                }
            }
        }
        // 启动时静默检查更新
        checkUpdates(quiet = true)
    }

    /** 当前版本号（用于比较） */
    private fun currentVersion(): String =
        runCatching {
            // Any failure, or a null versionName, falls back to "0.0.0", so comparisons always get
            // a version string.
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: "0.0.0"

    /**
     * @param quiet true=静默（不显示正在检查/失败状态）；false=显示正在检查/已是最新/失败状态
     * @param manual true=用户手动点检查，交给 shouldPrompt 决定是否弹对话框
     */
    private fun checkUpdates(quiet: Boolean = false, manual: Boolean = false) {
        if (!quiet) QuavoNoStateHolder.setUpdate("正在检查更新…", null)
        lifecycleScope.launch {
            val local = currentVersion()
            // The network check runs on the IO dispatcher. A null result is treated as failure and
            // only reported when not quiet.
            val info = withContext(Dispatchers.IO) { UpdateChecker.check(local) }
            when {
                info == null -> {
                    if (!quiet) QuavoNoStateHolder.setUpdate("检查失败（离线或服务不可用）", null)
                }
                info.isNewer() -> {
                    // 状态标签固定显示“有新版本 + 当前版本”；弹窗仍按跳过/自动检测规则控制。
                    QuavoNoStateHolder.setUpdate("有新版本 ${info.latestVersion}（当前 v$local）", info.latestVersion)
                    // shouldPrompt weighs the user's skipped version and whether the check was
                    // manual. The status label above is set even when no dialog follows.
                    if (UpdateChecker.shouldPrompt(info.latestVersion, settingsStore.skippedUpdateVersion(), manual)) {
                        updateDialogVersion.value = info.latestVersion
                    }
                }
                else -> {
                    // 已是最新：展示当前版本号
                    QuavoNoStateHolder.setUpdate("已是最新（v$local）", null)
                }
            }
        }
    }

    /** 打开下载页（通用入口 / 浏览器） */
    private fun openDownloadPage() {
        runCatching {
            // runCatching absorbs the exception thrown when no app can handle the view intent.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10:20019/dl/android")))
        }
    }

    /**
     * Permission is only required while the microphone is enabled in the live settings.
     */
    private fun needsMicPermission(): Boolean =
        QuavoNoStateHolder.liveSettings.micEnabled &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires.
     */
    private val micPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pending = pendingStart
            // Cleared before acting so a later permission result that was not tied to a start
            // cannot start the service.
            pendingStart = false
            if (!granted) {
                // On denial, the microphone is turned off both in storage and in live state, so
                // needsMicPermission returns false next time and the service runs without audio
                // capture.
                val off = QuavoNoStateHolder.liveSettings.copy(micEnabled = false)
                settingsStore.save(off)
                QuavoNoStateHolder.updateSettings(off)
            }
            // The service starts whether or not permission was granted, with the microphone
            // disabled in the denied case.
            if (pending) {
                requestNotificationPermissionIfNeeded()
                AudioReceiverService.start(this)
            }
        }

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Earlier
        // versions return immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
