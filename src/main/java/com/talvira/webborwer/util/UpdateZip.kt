package com.talvira.webborwer.util

import android.os.Environment
import java.io.File

object UpdateZip {

    fun update(file: File) {
        val file1 = File(Environment.getExternalStorageDirectory(), ".talvira_web/apps/")
        val file2 = File(file1.absolutePath+File.separator+"production")
        // The old folder is removed first, so no files from the previous version stay behind.
        if(file2.exists()){
            file2.deleteRecursively()
        }
        // Extraction errors are ignored, so the folder may end up missing or partial.
        try {
            ZipUtils.UnZipFolder(file.absolutePath, file1.absolutePath+File.separator+"production")
        }catch (_:Exception){
        }
    }

}
