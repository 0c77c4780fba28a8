/*
 * Holds desktop preference values as an immutable data class, so any change needs a new instance,
 * for example through the generated copy(); the last three flags have defaults.
 */
package swiss.cybetower.connect.desktop.ui

internal data class DesktopSettings(
    val languageTag: String,
    val theme: Int,
    val textScale: Float,
    val protectNew: Boolean,
    val timeoutSeconds: Int,
    val retentionDays: Int,
    val autostart: Boolean = false,
    val autostartAvailable: Boolean = false,
    val updateCheck: Boolean = true,
)
