/*
 * Hosts one WebView with JavaScript and file access on, and exposes Bridge to the page as "app".
 * Bridge.print parses the page's JSON on a new thread, opens an RFCOMM socket to the given
 * Bluetooth address, and runs a PrintSubscriber over it until it completes. Any exception along
 * the way becomes a toast on the UI thread.
 */
package com.talvira.webborwer.container

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talvira.webborwer.Config
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.talvira.webborwer.plugins.printer.PrintSubscriber
import io.reactivex.Observable
import java.util.UUID

/**
 * Shows the "url" extra, or the installed local page without one, and lets the page read the "id"
 * extra and print receipts through the "app" object.
 */
class ContainerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.addJavascriptInterface(Bridge(), "app")
        val url = intent.getStringExtra("url") ?: Config.localUrl
        webView.loadUrl(if (url.startsWith("/")) "file://$url" else url)
    }

    inner class Bridge {

        @JavascriptInterface
        fun getId(): String? = intent.getStringExtra("id")

        /** Prints [json]'s "text" entries on the Bluetooth printer at its "address". */
        @JavascriptInterface
        fun print(json: String) {
            // Runs on its own thread because connect and blockingLast both block until the socket
            // is up and printing has ended.
            Thread {
                try {
                    val map: Map<String, Any> = Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
                    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(map["address"] as String)
                    device.createRfcommSocketToServiceRecord(SERIAL_PORT).use { socket ->
                        socket.connect()
                        Observable.create(PrintSubscriber(socket, BlueCallback(map))).blockingLast()
                    }
                } catch (e: Exception) {
                    // Toasts can only be shown from the UI thread; when the exception has no
                    // message, its toString is shown instead.
                    runOnUiThread {
                        Toast.makeText(this@ContainerActivity, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
    }

    companion object {
        private val SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
