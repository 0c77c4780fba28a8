package swiss.cybetower.connect.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "Internet reachable" check running on the IO dispatcher off the compose loop. */
internal suspend fun checkOnline(): Boolean = withContext(Dispatchers.IO) { probeOnline() }
