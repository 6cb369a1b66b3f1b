package com.talvira.webborwer

import android.Manifest
import android.os.Environment
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

val PERMISSIONS = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

/**
 * External storage stays one folder for the whole run, as on a device, where the app's paths are
 * computed once; each test starts with it empty.
 */
fun emptyStorage(): File {
    val dir = File(System.getProperty("java.io.tmpdir"), "webborwer-storage")
    dir.deleteRecursively()
    ShadowEnvironment.setExternalStorageDirectory(dir.toPath())
    return File(Environment.getExternalStorageDirectory(), Config.targetDir)
}

fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PERMISSIONS)

/** Runs the main looper until [condition] holds, while other threads work. */
fun waitFor(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out")
}
