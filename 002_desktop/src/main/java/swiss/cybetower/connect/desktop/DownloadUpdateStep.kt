package swiss.cybetower.connect.desktop

/** Download an available update into the system temp directory. */
internal suspend fun downloadUpdateStep(a: Updates.Available): java.io.File =
    Updates.download(
        a,
        java.io.File(System.getProperty("java.io.tmpdir"), "cybetower-connect-update"),
    )
