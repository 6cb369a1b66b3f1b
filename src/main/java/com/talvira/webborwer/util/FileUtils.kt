/*
 * One shared instance copies a single asset to a path under external storage on a new thread. It
 * then posts onSuccess, or onFailed with the exception text, to the main looper.
 */
package com.talvira.webborwer.util

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Copies assets under external storage off the main thread; the callback runs on the main thread.
 */
class FileUtils private constructor() {

    private lateinit var context: Context
    private var callback: FileOperateCallback? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setFileOperateCallback(callback: FileOperateCallback) {
        this.callback = callback
    }

    fun copyAssetsToSD(srcPath: String, sdPath: String) {
        // The callback is captured now, so one set after this call does not get this copy's
        // result.
        val callback = callback
        Thread {
            try {
                val file = File(Environment.getExternalStorageDirectory(), sdPath)
                // Missing parent folders are created, and an existing file is overwritten.
                file.parentFile?.mkdirs()
                context.assets.open(srcPath).use { input -> file.outputStream().use { input.copyTo(it) } }
                handler.post { callback?.onSuccess() }
            } catch (e: Exception) {
                handler.post { callback?.onFailed(e.toString()) }
            }
        }.start()
    }

    interface FileOperateCallback {
        fun onSuccess()

        fun onFailed(error: String?)
    }

    companion object {
        private val instance = FileUtils()

        /**
         * Keeps the application context, so the singleton never holds on to an Activity; each call
         * replaces it.
         */
        fun getInstance(context: Context) = instance.also { it.context = context.applicationContext }
    }
}
