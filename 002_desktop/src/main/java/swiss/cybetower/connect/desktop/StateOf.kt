package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.core.Posture

/** The last posture report shown, or null before the first collection. */
internal fun postureOf(posture: MutableState<Posture.Report?>): Posture.Report? = posture.value

/** The tunnel facts loaded so far, by tunnel name. */
internal fun loadedFactsOf(loadedFacts: MutableState<Map<String, TunnelFacts>>): Map<String, TunnelFacts> = loadedFacts.value
