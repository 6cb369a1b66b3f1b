/*
 * Runs WelcomeActivity's start-up against a MockWebServer that is set as the JVM's HTTPS proxy. A
 * CONNECT request gets a tunnel that switches to TLS with a key generated for the update host, and
 * every other request takes the next queued response. The tests cover a first launch with the
 * bundled package, denied permissions, and a newer package replacing the installed one. They also
 * cover several failed version checks or downloads, each of which must leave the installed page
 * and the stored version unchanged.
 */
package com.talvira.webborwer

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import com.talvira.webborwer.container.ContainerActivity
import com.talvira.webborwer.sp.AppSettings
import com.yanzhenjie.permission.bridge.BridgeActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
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
import java.security.KeyStore
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    private val server = MockWebServer()
    private lateinit var apps: File
    private val page get() = File(apps, "production/index.html")

    /** The server is the app's HTTPS proxy: it opens each tunnel, then answers in it with the update host's key. */
    @Before
    fun setUp() {
        apps = emptyStorage()
        // UPGRADE_TO_SSL_AT_END answers the CONNECT and then starts TLS on the same socket, as a
        // proxy tunnel does.
        val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        server.setDispatcher(object : QueueDispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.method == "CONNECT") tunnel else super.dispatch(request)

            // peek is answered with the tunnel without touching the queue, so queued answers are
            // left for the requests inside it.
            override fun peek() = tunnel
        })
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance(keys, PASSWORD), PASSWORD) }.keyManagers
        // Passing true makes the server act as a tunnelling proxy, expecting CONNECT before TLS.
        server.useHttps(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory, true)
        server.start()
        // The proxy properties are set after start, once the server's host and port are known;
        // tearDown clears them again.
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.shutdown()
    }

    /** Starts the app with its permissions allowed and returns the screen it opens. */
    private fun start(): Intent {
        grantPermissions()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // WelcomeActivity starts its next screen asynchronously, so the main looper is run until
        // an activity has been started.
        waitFor { shadowOf(welcome).peekNextStartedActivity() != null }
        return shadowOf(welcome).nextStartedActivity
    }

    /**
     * Random bytes barely compress, so padding sets roughly the download's size (300 KiB against 1
     * KiB); Random(1) gives the same bytes on every run.
     */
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

    /**
     * The appUrl points at HOST, so the download also goes through the proxy tunnel.
     */
    private fun version(code: Int) = MockResponse()
        .setBody("""{"versionNum":"$code","appUrl":"https://$HOST/$code.zip"}""")

    @Test
    fun firstLaunchInstallsBundledPackageAndOpensContainer() {
        server.enqueue(MockResponse().setResponseCode(404))

        val next = start()

        assertEquals(ContainerActivity::class.java.name, next.component!!.className)
        // With no extras, the container falls back to its local page.
        assertNull(next.extras)
        assertTrue(page.readText().contains("production package"))
        assertFalse(AppSettings.isFirstLauch)
        // The first request is the tunnel to the update host on port 443; the second is the
        // version check sent inside it.
        assertEquals("CONNECT $HOST:443 HTTP/1.1", server.takeRequest(1, TimeUnit.SECONDS)?.requestLine)
        assertEquals("/common/client-version/last?client=16", server.takeRequest().path)
    }

    @Test
    fun deniedPermissionsShowToastAndOpenNothing() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        waitFor { application.peekNextStartedActivity() != null }
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, application.nextStartedActivity).setup()

        // Request code 2 and an all-denied result are fed to BridgeActivity, as if the user had
        // refused every permission.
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
        // Each entry is one failed update: the same version 3, a version 4 archive of about 1 KiB,
        // a version 4 archive cut 1024 bytes short, a server error, and a body that is not JSON.
        val answers = listOf(
            listOf(version(3)),
            listOf(version(4), MockResponse().setBody(zip("small 4", 1024))),
            listOf(version(4), MockResponse().setBody(zip("cut 4", 300 * 1024).let { Buffer().write(it.readByteArray(it.size() - 1024)) })),
            listOf(MockResponse().setResponseCode(500)),
            listOf(MockResponse().setBody("not json"))
        )
        // Every case reuses the same storage and settings, so anything one case changed would show
        // up in the next.
        for (answer in answers) {
            answer.forEach(server::enqueue)

            val next = start()

            assertEquals(ContainerActivity::class.java.name, next.component!!.className)
            assertEquals("installed 3", page.readText())
            assertEquals(3, AppSettings.oldCode)
        }
    }

    companion object {
        const val HOST = "screening.api.vision-service.example"
        val PASSWORD = "changeit".toCharArray()

        /** A key for the update host, made once a run; the app trusts it through the JVM's trust store. */
        val keys: File by lazy {
            // The file is deleted first so that keytool writes a fresh keystore.
            val file = File(System.getProperty("java.io.tmpdir"), "webborwer-update.p12").apply { delete() }
            ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.path,
                "-storepass", String(PASSWORD), "-keyalg", "RSA", "-dname", "CN=$HOST", "-ext", "san=dns:$HOST")
                .start().waitFor()
            // Pointing the JVM's default trust store at this file makes HTTPS clients in the test
            // JVM accept the generated key.
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
            file
        }
    }
}
