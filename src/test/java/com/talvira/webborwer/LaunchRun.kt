/*
 * Launches WelcomeActivity with permissions granted and waits for the activity it starts, then
 * builds that activity from the same intent. It prints that activity's class name and, when its
 * content is a WebView, the loaded URL and the text of the file behind it.
 */
package com.talvira.webborwer

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app from its launcher as a user would, permissions allowed; the README runs it. */
@RunWith(RobolectricTestRunner::class)
class LaunchRun {

    @Test
    fun launch() {
        grantPermissions()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        waitFor { shadowOf(welcome).peekNextStartedActivity() != null }
        val intent = shadowOf(welcome).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        println("Screen: " + screen.javaClass.name)
        val content = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        if (content is WebView) {
            val page = shadowOf(content).lastLoadedUrl
            println("Page: $page")
            println(java.io.File(page.removePrefix("file://")).readText())
        }
    }
}
