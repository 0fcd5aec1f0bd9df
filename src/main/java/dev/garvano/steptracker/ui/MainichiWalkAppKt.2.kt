package dev.garvano.steptracker.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private fun currentTitle(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentTab(state: MutableState<String>): String = state.value

private fun currentNav(state: MutableState<String>): String = state.value

private fun currentInfo(state: MutableState<String>): String = state.value

// 設定画面での「戻る」を一段ずつ戻す。
// レポート本文→報告一覧へ、報告一覧→設定トップへ戻し、それ以外では設定を閉じる。
private fun settingsBack(navState: MutableState<String>, settingsOpen: MutableState<Boolean>) {
    val nav = currentNav(navState)
    if (nav == "reportText") {
        setNav(navState, "bugReport")
        return
    }
    if (nav == "bugReport") {
        setNav(navState, "")
        return
    }
    // Any other nav value, including the top level, closes settings.
    setFlag(settingsOpen, false)
}

private fun currentDetail(state: MutableState<String>): String = state.value

// 案内の戻りスタックは ";" 区切りの文字列で持つ。pushInfo は一段積み、popInfo は一段戻す。
private fun pushInfo(stack: List<String>, infoState: MutableState<String>, kind: String) {
    // For example, stack ["a","b"] plus "c" is stored as "a;b;c".
    setInfo(infoState, (stack + kind).joinToString(";"))
}

private fun popInfo(stack: List<String>, infoState: MutableState<String>) {
    // On an empty stack dropLast(1) gives an empty list, stored as an empty string.
    setInfo(infoState, stack.dropLast(1).joinToString(";"))
}

// 表示状態をすぐ通知し、破棄時にも通知する。
private fun DisposableEffectScope.reportVisibility(
    callback: (Boolean) -> Unit,
    visible: Boolean,
): DisposableEffectResult {
    callback(visible)
    return onDispose {
        // Only a visible state sends false on dispose, so a hidden one is never reported twice.
        if (visible) callback(false)
    }
}
