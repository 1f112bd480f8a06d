/*
 * The app's Material 3 theme: a fixed light colour scheme around the launcher icon's blue and
 * amber.
 */
package com.quavono.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val colors = lightColorScheme(
    primary = Color(0xFF1E3A5F),
    onPrimary = Color.White,
    secondary = Color(0xFFB26A00),
    onSecondary = Color.White,
    error = Color(0xFFB3261E),
)

@Composable
fun QuavoNoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
