package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.desktop.Updates

/** Update check; always reports UpToDate. */
suspend fun checkUpdate(): Updates.Check =
    Updates.Check.UpToDate
