/*
 * Fixed locations of the local web bundle on external storage; localUrl joins targetDir, appName
 * and index.html on first read.
 */
package com.talvira.webborwer

import android.os.Environment
import java.io.File

object Config {
    /**
     * Only Config can set this, and nothing in Config does, so it stays "id".
     */
    var id: String = "id"
        private set
    /**
     * Computed once on first access, e.g. <external
     * storage>/.talvira_web/apps/production/index.html.
     */
    val localUrl: String by lazy {
        val appDir =
            File(Environment.getExternalStorageDirectory(), targetDir).absolutePath + File.separator
        appDir + appName + File.separator + "index.html"
    }
    const val appName = "production"
    const val targetDir = ".talvira_web/apps/"
}
