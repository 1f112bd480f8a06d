/*
 * Maps each AppLanguage to its text object and exposes the current one to Compose.
 */
@file:JvmName("StringsKt")

package com.quavono.app.onboarding

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Gives ZhCn when no provider is set above.
 */
val LocalStrings: ProvidableCompositionLocal<Strings> = staticCompositionLocalOf<Strings> { ZhCn }

/**
 * The when has no else branch, so a new AppLanguage value will not compile until it is mapped
 * here.
 */
fun stringsFor(language: AppLanguage): Strings = when (language) {
    AppLanguage.ZH_CN -> ZhCn
    AppLanguage.ZH_TW -> ZhTw
    AppLanguage.JA -> Ja
    AppLanguage.EN -> En
}
