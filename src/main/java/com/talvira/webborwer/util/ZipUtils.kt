/*
 * Streams a zip archive entry by entry, copying each file's bytes straight from the ZipInputStream
 * into a file under the output folder.
 */
package com.talvira.webborwer.util

import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream

object ZipUtils {

    /** Unpacks every entry of the zip at [zipPath] into [outDir], folders included. */
    @JvmStatic
    fun UnZipFolder(zipPath: String, outDir: String) {
        ZipInputStream(FileInputStream(zipPath)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(outDir, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, not at the end of the archive.
                    file.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
