package com.talvira.webborwer.util

import android.os.Environment
import com.talvira.webborwer.Config
import java.io.File
import java.io.IOException

object UpdateZip {

    fun update(file: File) {
        val appsDir = File(Environment.getExternalStorageDirectory(), Config.targetDir)
        val appDir = File(appsDir.absolutePath+File.separator+Config.appName)
        // Unpacked beside the old folder first; a failure leaves the old folder as it is and reaches the caller.
        val temp = File(appDir.absolutePath + ".tmp")
        temp.deleteRecursively()
        try {
            ZipUtils.UnZipFolder(file.absolutePath, temp.absolutePath)
        }catch (e:Exception){
            temp.deleteRecursively()
            throw e
        }
        // The old folder is removed then, so no files from the previous version stay behind.
        if(appDir.exists()){
            appDir.deleteRecursively()
        }
        if (!temp.renameTo(appDir)) {
            throw IOException("Could not move $temp to $appDir")
        }
    }

}
