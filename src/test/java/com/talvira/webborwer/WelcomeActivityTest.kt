package com.talvira.webborwer

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import com.talvira.webborwer.container.ContainerActivity
import com.talvira.webborwer.sp.AppSettings
import com.yanzhenjie.permission.bridge.BridgeActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    private val server = MockWebServer()
    private lateinit var apps: File
    private val page get() = File(apps, "production/index.html")

    @Before
    fun setUp() {
        apps = emptyStorage()
        server.start()
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }

    /** Starts the app with its permissions allowed and returns the screen it opens. */
    private fun start(): Intent {
        grantPermissions()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        waitFor { shadowOf(welcome).peekNextStartedActivity() != null }
        return shadowOf(welcome).nextStartedActivity
    }

    private fun zip(text: String, padding: Int): Buffer {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write(text.toByteArray())
            it.putNextEntry(ZipEntry("assets/data.bin"))
            it.write(ByteArray(padding).also { data -> Random(1).nextBytes(data) })
        }
        return Buffer().write(bytes.toByteArray())
    }

    private fun version(code: Int) = MockResponse()
        .setBody("""{"versionNum":"$code","appUrl":"${server.url("/$code.zip")}"}""")

    @Test
    fun firstLaunchInstallsBundledPackageAndOpensContainer() {
        server.enqueue(MockResponse().setResponseCode(404))

        val next = start()

        assertEquals(ContainerActivity::class.java.name, next.component!!.className)
        assertNull(next.extras)
        assertTrue(page.readText().contains("production package"))
        assertFalse(AppSettings.isFirstLauch)
        assertTrue(server.takeRequest().requestLine
            .contains("http://screening.api.vision-service.example/common/client-version/last?client=16"))
    }

    @Test
    fun deniedPermissionsShowToastAndOpenNothing() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        waitFor { application.peekNextStartedActivity() != null }
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, application.nextStartedActivity).setup()

        bridge.get().onRequestPermissionsResult(2, PERMISSIONS, IntArray(PERMISSIONS.size) { PackageManager.PERMISSION_DENIED })

        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("定位权限"))
        assertFalse(ShadowDialog.getShownDialogs().any(Dialog::isShowing))
        assertTrue(generateSequence { shadowOf(welcome).nextStartedActivity }
            .none { it.component?.className == ContainerActivity::class.java.name })
    }

    @Test
    fun newerPackageReplacesInstalledOne() {
        server.enqueue(version(7))
        server.enqueue(MockResponse().setBody(zip("update 7", 300 * 1024)))

        val next = start()

        assertEquals(ContainerActivity::class.java.name, next.component!!.className)
        assertEquals("update 7", page.readText())
        assertEquals(7, AppSettings.oldCode)
        assertFalse(AppSettings.isFirstLauch)
    }

    @Test
    fun failedUpdatesKeepInstalledPackage() {
        page.parentFile!!.mkdirs()
        page.writeText("installed 3")
        AppSettings.oldCode = 3
        AppSettings.isFirstLauch = false
        val answers = listOf(
            listOf(version(3)),
            listOf(version(4), MockResponse().setBody(zip("small 4", 1024))),
            listOf(MockResponse().setResponseCode(500)),
            listOf(MockResponse().setBody("not json"))
        )
        for (answer in answers) {
            answer.forEach(server::enqueue)

            val next = start()

            assertEquals(ContainerActivity::class.java.name, next.component!!.className)
            assertEquals("installed 3", page.readText())
            assertEquals(3, AppSettings.oldCode)
        }
    }
}
