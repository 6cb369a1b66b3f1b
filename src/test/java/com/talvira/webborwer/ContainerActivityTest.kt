/*
 * Runs ContainerActivity under Robolectric. It checks which URL the WebView loads for each intent,
 * then drives the "app" bridge's print with JSON while another thread copies the shadow Bluetooth
 * socket's output. The ESC/POS bytes that reach the printer are then searched for commands and GBK
 * text in the expected order.
 */
package com.talvira.webborwer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.talvira.webborwer.container.ContainerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ContainerActivityTest {

    private val address = "00:11:22:33:44:55"

    @Before
    fun setUp() {
        emptyStorage()
    }

    private fun webView(intent: Intent = Intent()): WebView {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    private fun loaded(url: String?) = shadowOf(webView(Intent().putExtra("url", url))).lastLoadedUrl

    @Test
    fun loadsGivenUrlOrLocalPageAsFile() {
        assertEquals("http://shop.example/a", loaded("http://shop.example/a"))
        assertEquals("file:///sdcard/x/index.html", loaded("/sdcard/x/index.html"))
        assertEquals("file://" + Config.localUrl, loaded(null))
    }

    /** Sends [json] through the page's bridge and returns what reached the printer. */
    private fun print(json: String): ByteArray {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val bridge = shadowOf(webView(Intent().putExtra("id", "9"))).getJavascriptInterface("app")
            as ContainerActivity.Bridge
        assertEquals("9", bridge.getId())
        // The test reads print's output through this socket's shadow, which is made with the same
        // address and UUID that print uses.
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val received = ByteArrayOutputStream()
        // The drain gets its own thread because print writes from yet another thread and copyTo
        // blocks until the sink ends; join waits at most 10 seconds.
        val drain = thread { shadowOf(socket).outputStreamSink.copyTo(received) }
        bridge.print(json)
        drain.join(10_000)
        return received.toByteArray()
    }

    /**
     * Returns the first index where part matches byte for byte, or -1; an empty part matches at 0.
     */
    private fun ByteArray.indexOf(part: ByteArray) =
        (0..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1

    @Test
    fun printsReceiptThroughBridge() {
        val bytes = print("""{"address":"$address","text":[
            {"label":["小店"]},
            {"qrcode":"https://q.example/1","align":"center"},
            {"label":["合计","12.00"],"dashLine":true},
            {"label":["可乐","x2","6.00"]}]}""")

        val gbk = Charset.forName("GBK")
        // Centre alignment (ESC a 1) must come after the title and before the raster image (GS v
        // 0) that the qrcode entry becomes.
        val center = bytes.indexOf(byteArrayOf(0x1B, 0x61, 1))
        val raster = bytes.indexOf(byteArrayOf(0x1D, 0x76, 0x30, 0))
        assertTrue(center in 0 until raster)
        assertTrue(bytes.indexOf("小店\n".toByteArray(gbk)) in 0 until center)
        // The two-character label takes 4 GBK bytes and "12.00" takes 5, so printTwoColumn pads
        // with 32 - 4 - 5 = 23 spaces.
        assertTrue(bytes.indexOf(("合计" + " ".repeat(23) + "12.00\n").toByteArray(gbk)) > raster)
        assertTrue(bytes.indexOf(("-".repeat(32) + "\n").toByteArray(gbk)) > raster)
        // The middle column starts at (32 - 2) / 2 = 15, which leaves 15 - 4 = 11 spaces after the
        // label; the line is then 17 bytes wide, so 32 - 17 - 4 = 11 spaces come before "6.00".
        assertTrue(bytes.indexOf(("可乐" + " ".repeat(11) + "x2" + " ".repeat(11) + "6.00\n").toByteArray(gbk)) > raster)
        // The last 9 bytes are "6.00\n" (5 bytes) followed by four feed newlines.
        assertArrayEquals("6.00\n\n\n\n\n".toByteArray(), bytes.copyOfRange(bytes.size - 9, bytes.size))
    }

    @Test
    fun printWithoutTextShowsErrorAndPrintsNothing() {
        val bytes = print("""{"address":"$address"}""")

        // The toast is posted from print's thread, so the main looper is run until it appears.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("text 不能为空", ShadowToast.getTextOfLatestToast())
        assertEquals(0, bytes.size)
    }
}
