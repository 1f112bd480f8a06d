/*
 * The "new version" dialog MainActivity shows while it holds a version to offer.
 */
package com.quavono.app.update

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.quavono.app.i18n.Tr

/**
 * Shows the offer as a Material alert. It holds no state of its own: each button only calls back,
 * so the caller decides what downloading, skipping or waiting later stores or clears.
 */
@Composable
fun UpdateDialog(
    version: String,
    currentVersion: String,
    onDownload: () -> Unit,
    onSkip: () -> Unit,
    onLater: () -> Unit,
) {
    // Dismissing outside the buttons, such as a back press or a tap outside, calls onLater, so it
    // counts the same as the "later" button.
    AlertDialog(
        onDismissRequest = onLater,
        title = { Text(Tr.newVersionTitle(version)) },
        text = {
            Column {
                Text(Tr.currentVersionLine(currentVersion))
                // Every label passes through Tr.t, which takes the Chinese source text as its key
                // and returns the text for the current language.
                Text(Tr.t("更新包会用浏览器下载，下载完点开安装即可覆盖，设置和数据都不会丢。"))
            }
        },
        confirmButton = { TextButton(onClick = onDownload) { Text(Tr.t("立即下载")) } },
        dismissButton = {
            Column {
                // UpdateTest taps this label and expects the shown version to be stored as
                // skipped.
                TextButton(onClick = onSkip) { Text(Tr.t("不再提示此版本")) }
                TextButton(onClick = onLater) { Text(Tr.t("稍后")) }
            }
        },
    )
}
