package swiss.cybetower.connect.desktop

import java.io.File

/** Where the installed launcher lives (the packaged app's folder), else the working folder. */
internal val appDir: File =
    System.getProperty("jpackage.app-path")?.let { File(it).absoluteFile.parentFile }
        ?: File(System.getProperty("user.dir"))
