/*
 * Lists the selectable UI languages, each with a tag and its native name.
 */
package com.quavono.app.onboarding

/** 用户可选的界面语言。 */
enum class AppLanguage(val tag: String, val nativeName: String) {
    ZH_CN("zh-CN", "简体中文"),
    ZH_TW("zh-TW", "繁體中文"),
    JA("ja", "日本語"),
    EN("en", "English");

    companion object {
        /**
         * Matches tags ignoring case. A null or unknown tag yields ZH_CN.
         */
        fun fromTag(tag: String?): AppLanguage =
            entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) } ?: ZH_CN
    }
}
