/*
 * Launcher screen for choosing what ContainerActivity loads. onCreate refills the URL field from
 * AppSettings.url, and onGo writes the typed URL back before it opens the container with the id
 * and url extras. onUpdate copies a bundled zip from assets onto external storage. Once that copy
 * succeeds, it unpacks the zip with UpdateZip and opens the container on Config.localUrl. onLocal
 * starts the container with no extras at all, and goDefault passes the defaults from Config.
 */
package com.talvira.webborwer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.talvira.webborwer.container.ContainerActivity
import com.talvira.webborwer.sp.AppSettings
import com.talvira.webborwer.util.FileUtils
import com.talvira.webborwer.util.UpdateZip
import java.io.File

class MainActivity : Activity() {

    val zipName = "production.zip"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Shows the URL saved by the last onGo call.
        findViewById<EditText>(R.id.urltv).setText(AppSettings.url)
    }

    fun goDefault() {
        val intent = Intent(this, ContainerActivity::class.java)
        intent.putExtra("id", Config.id)
        intent.putExtra("url", Config.localUrl)
        startActivity(intent)
    }

    fun onGo(view: View) {

        var id = findViewById<EditText>(R.id.idtv).text.toString()
        var url = findViewById<EditText>(R.id.urltv).text.toString()

        val intent = Intent(this, ContainerActivity::class.java)
        // Saved before launching, so the next onCreate prefills this URL.
        AppSettings.url = url
        intent.putExtra("id", id)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    //使用本地包
    fun onLocal(view: View) {
        val intent = Intent(this, ContainerActivity::class.java)
        startActivity(intent)
    }

    //更新app Zip
    fun onUpdate(view: View) {

        // The directory must exist before the asset copy writes into it.
        val targetDir = File(Environment.getExternalStorageDirectory(), Config.targetDir)
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        val filePath = File(targetDir, "app.1.zip")

        // The callback is set before copyAssetsToSD is called so that the copy can report to it.
        FileUtils.getInstance(this).setFileOperateCallback(object : FileUtils.FileOperateCallback {
            override fun onSuccess() {
                try {
                    // If unpacking throws, a toast is shown and the return skips launching the
                    // container.
                    UpdateZip.update(filePath)
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "解压文件出错", Toast.LENGTH_SHORT).show()
                    return
                }
                var id = findViewById<EditText>(R.id.idtv).text.toString()
                val intent = Intent(this@MainActivity, ContainerActivity::class.java)
                intent.putExtra("id", id)
                // Opens the unpacked local index.html, not the URL typed into the field.
                intent.putExtra("url", Config.localUrl)
                startActivity(intent)
            }

            override fun onFailed(error: String?) {

            }
        })
        // The relative destination matches filePath under external storage:
        // .talvira_web/apps/app.1.zip.
        FileUtils.getInstance(this)
            .copyAssetsToSD("app.1.zip", Config.targetDir + "app.1.zip")

    }

}
