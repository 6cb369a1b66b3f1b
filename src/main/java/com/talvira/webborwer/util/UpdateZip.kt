package com.talvira.webborwer.util

import android.os.Environment
import java.io.File
import java.io.IOException

object UpdateZip {

    fun update(file: File) {
        val file1 = File(Environment.getExternalStorageDirectory(), ".talvira_web/apps/")
        val file2 = File(file1.absolutePath+File.separator+"production")
        // Unpacked beside the old folder first; a failure leaves the old folder as it is and reaches the caller.
        val temp = File(file2.absolutePath + ".tmp")
        temp.deleteRecursively()
        try {
            ZipUtils.UnZipFolder(file.absolutePath, temp.absolutePath)
        }catch (e:Exception){
            temp.deleteRecursively()
            throw e
        }
        // The old folder is removed then, so no files from the previous version stay behind.
        if(file2.exists()){
            file2.deleteRecursively()
        }
        if (!temp.renameTo(file2)) {
            throw IOException("Could not move $temp to $file2")
        }
    }

}
