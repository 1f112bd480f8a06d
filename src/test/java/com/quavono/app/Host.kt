/*
 * Test helper: does Android's part for the app under Robolectric, as a phone would. It launches
 * MainActivity, answers permission requests, creates and starts the services the app starts,
 * stands in for the microphone (a paced 440 Hz tone), keeps Robolectric's clock with real time,
 * and reads and clicks the Compose screen through its semantics.
 */
package com.quavono.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.math.sin

object Host {
    /** Answer to the app's permission requests, as the user would tap it. */
    var grantPermissions = true
    lateinit var activity: MainActivity
        private set
    private var activityController: ActivityController<MainActivity>? = null
    var service: ServiceController<AudioReceiverService>? = null
        private set
    private var answered: Any? = null

    fun launch(): MainActivity {
        ShadowAudioRecord.setSource(PacedMicrophone())
        if (grantPermissions) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = activityController!!.get()
        pump(300)
        return activity
    }

    /** Launches straight onto the main screen with [settings] stored, as after a finished guide. */
    fun launchMain(settings: ReceiverSettings = ReceiverSettings()): MainActivity {
        SettingsStore(RuntimeEnvironment.getApplication()).apply { save(settings); markOnboardingDone() }
        return launch()
    }

    val state: ReceiverState get() = QuavoNoStateHolder.state.value

    /** The receiver's notification, or null while none is shown. */
    fun notification(): Notification? {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(manager).allNotifications.lastOrNull() ?: service?.let { shadowOf(it.get()).lastForegroundNotification }
    }

    fun notificationText(): String? = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** The PC stand-in (stubs/pc-sender) running with [args]; [finish] waits for it and returns its output. */
    class Pc(vararg args: String) {
        private val out = File("target", "pc-${System.nanoTime()}.out")
        private val process = ProcessBuilder(listOf("java", "stubs/pc-sender/PcSender.java") + args)
            .redirectErrorStream(true).redirectOutput(out).start()

        fun finish(): String {
            waitFor(30_000) { !process.isAlive }
            return out.readText()
        }
    }

    /** Closes the activity (and the service, as the system would on a fresh start) and opens it again. */
    fun relaunch(): MainActivity {
        close()
        return launch()
    }

    fun close() {
        service?.let { it.destroy(); service = null }
        activityController?.pause()?.stop()?.destroy()
        activityController = null
        pump(100)
    }

    /** Lets [ms] of real time pass, with Robolectric's clock, main looper and services keeping up. */
    fun pump(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            answerPermissions()
            forwardServices()
            left -= step
        }
    }

    private fun answerPermissions() {
        if (!::activity.isInitialized) return
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        val results = IntArray(request.requestedPermissions.size) {
            if (grantPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        if (grantPermissions) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    private fun forwardServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            if (intent.component?.className != AudioReceiverService::class.java.name) continue
            val current = service
            val started = if (current == null) {
                Robolectric.buildService(AudioReceiverService::class.java, intent).create().startCommand(0, 1)
            } else {
                current.withIntent(intent).startCommand(0, 1)
            }
            service = started
            if (shadowOf(started.get()).isStoppedBySelf) {
                started.destroy()
                service = null
            }
        }
    }

    private fun roots(): List<ViewRootForTest> {
        val views = mutableListOf<View>(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { views += it }
        val found = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        views.forEach { walk(it) }
        return found
    }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            all += n
            n.children.forEach { walk(it) }
        }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()

    /** Every text on screen (dialogs included), in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String): Boolean = texts().any { it == text }

    fun showsContaining(part: String): Boolean = texts().any { it.contains(part) }

    private fun node(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.texts().any { it == text } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: nodes().firstOrNull { n -> n.texts().any { it == text } }
            ?: throw AssertionError("no \"$text\" on screen: ${texts()}")

    fun isEnabled(text: String): Boolean = node(text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(text: String) {
        if (!isEnabled(text)) throw AssertionError("\"$text\" is disabled")
        val action = node(text).config.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("\"$text\" is not clickable")
        action()
        pump(100)
    }

    fun typeInto(label: String, value: String) {
        val action = node(label).config.getOrNull(SemanticsActions.SetText)?.action
            ?: throw AssertionError("\"$label\" takes no text")
        action(AnnotatedString(value))
        pump(100)
    }

    /** Runs [check] until it holds or [timeoutMs] of pumping has passed. */
    fun waitFor(timeoutMs: Long = 5000, check: () -> Boolean): Boolean {
        var waited = 0L
        while (waited < timeoutMs) {
            if (check()) return true
            pump(100)
            waited += 100
        }
        return check()
    }

    /** The phone's microphone: 10 ms of a 440 Hz tone per 480 samples, read at its real pace. */
    private class PacedMicrophone : ShadowAudioRecord.AudioRecordSource {
        private var phase = 0L

        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(size * 1000L / 48000)
            for (i in 0 until size) {
                audioData[offset + i] = (8000 * sin(2 * Math.PI * 440 * phase++ / 48000)).toInt().toShort()
            }
            return size
        }
    }
}
