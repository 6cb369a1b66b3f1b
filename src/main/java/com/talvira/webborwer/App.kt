/*
 * Stores the private "settings" SharedPreferences in Preference before any delegated setting is
 * read.
 */
package com.talvira.webborwer

import android.app.Application
import com.talvira.webborwer.sp.Preference

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Preference.preferences = getSharedPreferences("settings", MODE_PRIVATE)
    }
}
