/*
 * Splash screen that gets the web bundle ready before handing off. It keeps a non-cancelable
 * spinner up while it asks for storage, phone-state and location permissions. When they are
 * granted, UpdateFileUtils.check gets a Runnable that either extracts the bundled zip or goes
 * straight in, depending on the first-launch flag. copyAndUnzip deletes the old extracted folder
 * and zip, copies the zip from assets, unpacks it, and clears the flag only after the unpack
 * succeeds. Every path that ends or fails dismisses the shared load dialog.
 */
package com.talvira.webborwer

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.talvira.webborwer.club.UpdateFileUtils
import com.talvira.webborwer.container.ContainerActivity
import com.talvira.webborwer.sp.AppSettings
import com.talvira.webborwer.util.FileUtils
import com.talvira.webborwer.util.ZipUtils
import com.yanzhenjie.permission.AndPermission
import java.io.File

class WelcomeActivity : AppCompatActivity() {

    val zipName = "production.zip"
    private var load: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        load = showLoadingTip(this)
        load!!.show()

        AndPermission
            .with(this)
            .runtime()
            .permission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            .onGranted {
                // The follow-up step goes to UpdateFileUtils.check as a Runnable rather than
                // running right away.
                UpdateFileUtils.check(this, Runnable {
                    // Only a first launch needs the zip extracted; later launches reuse the folder
                    // that is already unpacked.
                    if (AppSettings.isFirstLauch) {
                        //初次更新 需要解压
                        copyAndUnzip()
                    } else {
                        //直接跳转首页
                        enter()
                    }
                })
            }
            .onDenied {
                // On denial the spinner is closed and the user stays on this screen with a toast.
                if (load != null) {
                    load!!.dismiss()
                }
                Toast.makeText(this, "APP需打开手机定位且定位权限需设置为始终允许, 否则无法使用", Toast.LENGTH_SHORT)
                    .show()
            }
            .start()

    }

    private fun showLoadingTip(context: Context): ProgressDialog {
        val load = ProgressDialog(context)
        load.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        load.setMessage("资源初始化中..");
        // Not cancelable, so the user cannot dismiss it while files are being copied or unpacked.
        load.setCancelable(false);
        load.show();
        return load;
    }

    internal fun copyAndUnzip() {
        val targetDir = File(Environment.getExternalStorageDirectory(), Config.targetDir)
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        //删除上一版本已经解压的包
        val folder = File(targetDir.absolutePath + File.separator + Config.appName)
        // Clearing the old folder keeps files from the previous bundle from mixing with the new
        // one.
        if (folder.exists()) {
            folder.deleteRecursively()
        }

        //删除上一版本的zip包
        val zipFile = File(Environment.getExternalStorageDirectory(), Config.targetDir + zipName)
        // The stale zip is removed so the copy below writes a fresh file.
        if (zipFile.exists()) {
            zipFile.delete()
        }

        //复制zip 资源文件
        FileUtils.getInstance(this).setFileOperateCallback(object : FileUtils.FileOperateCallback {
            override fun onSuccess() {

                try {
                    // Unpacks <external storage>/.talvira_web/apps/production.zip into
                    // .../apps/production, which is the folder whose index.html Config.localUrl
                    // points to.
                    ZipUtils.UnZipFolder(zipFile.absolutePath, folder.absolutePath)
                    //更新完成
                    AppSettings.isFirstLauch = false
                    enter()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@WelcomeActivity, "解压文件出错", Toast.LENGTH_SHORT).show()
                    if (load != null) {
                        load!!.dismiss()
                    }
                }
            }

            override fun onFailed(error: String?) {
                if (load != null) {
                    load!!.dismiss()
                }
                Log.e("哈哈哈哈哈哈失败", "报错原因：" + error)
                Toast.makeText(this@WelcomeActivity, "复制assets文件出错", Toast.LENGTH_SHORT).show()
            }
        })
        // Started only after the callback above is registered, so its success or failure reaches
        // onSuccess or onFailed.
        FileUtils.getInstance(this).copyAssetsToSD(zipName, Config.targetDir + zipName)

    }


    fun enter() {
        if (load != null) {
            load!!.dismiss()
        }
        // Debug builds go to MainActivity to pick a URL or package; other builds open the
        // container directly.
        if (BuildConfig.DEV) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, ContainerActivity::class.java))
        }
    }


    override fun onDestroy() {
        // Dismissed before super.onDestroy so the dialog is not left attached to the destroyed
        // activity's window.
        if (load != null) {
            load!!.dismiss()
        }
        super.onDestroy()
    }
}
