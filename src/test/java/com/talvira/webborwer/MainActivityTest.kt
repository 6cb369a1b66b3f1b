/*
 * Drives MainActivity's id and URL fields and its three buttons under Robolectric. Go must save
 * the URL and start ContainerActivity with the id and url extras, and Local must start it with no
 * URL. Update must unpack the bundled package into production, or, when the archive is broken,
 * keep the old files and show a toast.
 */
package com.talvira.webborwer

import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import com.talvira.webborwer.container.ContainerActivity
import com.talvira.webborwer.sp.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Opens the dev screen, types [id] and presses the button at [button] (Go, Local, Update). */
    private fun press(button: Int, id: String = "", url: String? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.idtv).setText(id)
        url?.let { main.findViewById<EditText>(R.id.urltv).setText(it) }
        // Buttons are found by position among the root layout's children from index 2 on, so
        // button 0 is the third child.
        main.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(0) as ViewGroup }
            .getChildAt(2 + button).performClick()
        return main
    }

    @Test
    fun goSavesUrlAndOpensContainer() {
        // Saving a URL before the activity is built shows that the URL field is filled from the
        // stored setting.
        AppSettings.url = "http://saved.example/"
        val prefilled = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("http://saved.example/", prefilled.findViewById<EditText>(R.id.urltv).text.toString())

        val next = shadowOf(press(0, "42", "http://typed.example/")).nextStartedActivity

        assertEquals(ContainerActivity::class.java.name, next.component!!.className)
        assertEquals("42", next.getStringExtra("id"))
        assertEquals("http://typed.example/", next.getStringExtra("url"))
        assertEquals("http://typed.example/", AppSettings.url)
    }

    @Test
    fun localOpensContainerOnLocalPage() {
        val next = shadowOf(press(1)).nextStartedActivity

        assertEquals(ContainerActivity::class.java.name, next.component!!.className)
        assertNull(next.getStringExtra("url"))
    }

    @Test
    fun updateInstallsBundledAppOverProduction() {
        val apps = emptyStorage()
        // This stale file must be gone afterwards, which shows that production is replaced rather
        // than merged.
        File(apps, "production/old.html").apply { parentFile!!.mkdirs() }.writeText("old")
        val main = press(2, "7")

        // The update finishes asynchronously, so the main looper is run until the next activity is
        // started.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }

        val next = shadowOf(main).nextStartedActivity
        assertEquals("7", next.getStringExtra("id"))
        assertEquals(Config.localUrl, next.getStringExtra("url"))
        assertTrue(File(Config.localUrl).readText().contains("app.1 package"))
        assertFalse(File(apps, "production/old.html").exists())
    }

    @Test
    fun updateThatCannotUnpackKeepsProductionAndTellsUser() {
        val apps = emptyStorage()
        File(apps, "production/index.html").apply { parentFile!!.mkdirs() }.writeText("old")
        val main = press(2, "7")
        // The copy's callback waits on the main looper; the copied archive is cut short before it runs.
        repeat(400) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        // Keeping only the first 60 bytes leaves an archive that cannot be unpacked.
        File(apps, "app.1.zip").apply { writeBytes(readBytes().copyOf(60)) }

        waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("old", File(apps, "production/index.html").readText())
        // No activity may be started when unpacking fails.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
