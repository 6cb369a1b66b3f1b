/*
 * A delegated property backed by the shared Preference.preferences, which must be assigned before
 * first access or lateinit throws. The type of default picks the getter, and the type of the new
 * value picks the putter.
 */
package com.talvira.webborwer.sp

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A setting stored in SharedPreferences under [name]; Int, Boolean and String values.
 */
class Preference<T>(private val name: String, private val default: T) : ReadWriteProperty<Any?, T> {

    companion object {
        lateinit var preferences: SharedPreferences

        fun <T> settings(name: String, default: T) = Preference(name, default)
    }

    /**
     * Any default that is neither Int nor Boolean is read as a String.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Int -> preferences.getInt(name, default)
        is Boolean -> preferences.getBoolean(name, default)
        else -> preferences.getString(name, default as String)
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = preferences.edit()
        when (value) {
            is Int -> editor.putInt(name, value)
            is Boolean -> editor.putBoolean(name, value)
            else -> editor.putString(name, value as String)
        }
        // apply updates the in-memory value at once and writes it to disk in the background.
        editor.apply()
    }
}
