package swiss.cybetower.connect.desktop

/** Install a downloaded update. */
internal suspend fun installUpdateStep(f: java.io.File) = Updates.install(f)
