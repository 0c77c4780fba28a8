package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState

// The detail screen's toggles, read and written through their state cells.

internal fun isTechnicalShown(technical: MutableState<Boolean>): Boolean = technical.value
internal fun isTestingDns(testingDns: MutableState<Boolean>): Boolean = testingDns.value
internal fun setTestingDns(testingDns: MutableState<Boolean>, value: Boolean) { testingDns.value = value }
