package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.Enrollment

/** Calls [request] with the device state, or with null if reading the state fails. */
fun requestWithState(
    request: (String, Enrollment.DeviceState?) -> String,
    pub: String,
    deviceState: () -> Enrollment.DeviceState?,
): String = request(pub, runCatching { deviceState() }.getOrNull())
