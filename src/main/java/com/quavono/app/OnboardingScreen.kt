/*
 * The first-launch guide, page by page in the order Strings declares its texts: welcome, language
 * (applied and stored at once), two intro pages and the USB-tethering connect step, whose Next
 * waits until UsbTetherDetector sees the link. Skip ends the guide from any page.
 */
package com.quavono.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quavono.app.net.UsbTetherDetector
import com.quavono.app.onboarding.AppLanguage
import com.quavono.app.onboarding.LocalStrings
import com.quavono.app.onboarding.Strings
import com.quavono.app.onboarding.stringsFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val PAGES = 5

@Composable
fun OnboardingScreen(
    onSettings: (ReceiverSettings) -> Unit,
    liveSettings: ReceiverSettings,
    onDone: () -> Unit,
) {
    var language by remember { mutableStateOf(liveSettings.language) }
    var page by rememberSaveable { mutableIntStateOf(0) }
    val s = stringsFor(language)
    CompositionLocalProvider(LocalStrings provides s) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp)) {
                var canGoOn = true
                when (page) {
                    0 -> Page(s.welcomeTitle, s.welcomeBody)
                    1 -> {
                        Page(s.languageTitle, null)
                        LanguageOptions(language) { option ->
                            language = option
                            onSettings(liveSettings.copy(language = option))
                        }
                    }
                    2 -> Page(s.intro1Title, s.intro1Body, s.intro1Bullets)
                    3 -> Page(s.intro2Title, s.intro2Body, s.intro2Bullets)
                    else -> canGoOn = ConnectStep(s, onDone)
                }
                Spacer(Modifier.height(24.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (page > 0) TextButton(onClick = { page-- }) { Text(s.back) }
                    TextButton(onClick = onDone) { Text(s.skip) }
                    Spacer(Modifier.weight(1f))
                    Button(onClick = { if (page == PAGES - 1) onDone() else page++ }, enabled = canGoOn) {
                        Text(
                            when (page) {
                                0 -> s.start
                                PAGES - 1 -> s.finish
                                else -> s.next
                            },
                        )
                    }
                }
            }
        }
    }
}

/** The four languages by their native names; picking one calls [onPick]. */
@Composable
fun LanguageOptions(selected: AppLanguage, onPick: (AppLanguage) -> Unit) {
    AppLanguage.entries.forEach { option ->
        Row(
            Modifier.fillMaxWidth().selectable(selected = option == selected) { onPick(option) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = option == selected, onClick = null)
            Text(option.nativeName, Modifier.padding(start = 8.dp))
        }
    }
}

@Composable
private fun Page(title: String, body: String?, bullets: List<String> = emptyList()) {
    Text(title, style = MaterialTheme.typography.headlineSmall)
    Spacer(Modifier.height(12.dp))
    if (body != null) Text(body)
    bullets.forEach { Text("• $it", Modifier.padding(top = 6.dp)) }
    Spacer(Modifier.height(12.dp))
}

/** The connect step; returns whether Next may be pressed (the link is detected). */
@Composable
private fun ConnectStep(s: Strings, onManualContinue: () -> Unit): Boolean {
    var matched by remember { mutableStateOf<String?>(null) }
    var detected by remember { mutableStateOf(false) }
    var interfaces by remember { mutableStateOf(emptyList<UsbTetherDetector.InterfaceInfo>()) }
    LaunchedEffect(Unit) {
        while (true) {
            withContext(Dispatchers.IO) {
                detected = UsbTetherDetector.isConnected()
                matched = UsbTetherDetector.matchedInterfaceName()
                interfaces = UsbTetherDetector.listInterfaces()
            }
            delay(1000)
        }
    }
    Page(s.connectTitle, s.connectBody)
    Text(s.connectCableHint)
    s.connectSteps.forEachIndexed { i, step -> Text("${i + 1}. $step", Modifier.padding(top = 6.dp)) }
    Spacer(Modifier.height(12.dp))
    if (detected) {
        Text("${s.connectDetected}（${matched ?: "-"}）", color = Color(0xFF2E7D32))
    } else {
        Text(s.connectWaiting, color = MaterialTheme.colorScheme.error)
    }
    Text(s.connectInterfacesLabel, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
    interfaces.forEach { Text("${it.name}  ${it.ipv4 ?: "-"}${if (it.isUsb) "  USB" else ""}") }
    if (!detected) {
        Text(s.connectNextBlocked, Modifier.padding(top = 8.dp))
        TextButton(onClick = onManualContinue) { Text(s.connectManualContinue) }
    }
    Text(s.connectSkipHint, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
    return detected
}
