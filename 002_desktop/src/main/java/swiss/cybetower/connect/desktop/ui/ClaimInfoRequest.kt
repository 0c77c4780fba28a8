package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

/** Fetches the [Enrollment.ClaimInfo] for the given token. */
suspend fun requestClaimInfo(client: ShieldClient, token: String): Enrollment.ClaimInfo = client.claimInfo(token)
