/*
 * Checks a version endpoint and, when the server's version number is higher than the one stored in
 * AppSettings, downloads a zip and hands it to UpdateZip. It then records the new version. check
 * shows a non-cancelable spinner and starts the request, then returns at once. The request,
 * download and extraction run in HttpUtils callbacks. Each outcome path ends in end(), which
 * dismisses the spinner and runs the caller's follow-up Runnable. Downloads land in zipDir and are
 * then renamed to oldZip before extraction.
 */
package com.talvira.webborwer.club;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;

import com.talvira.webborwer.BuildConfig;
import com.talvira.webborwer.sp.AppSettings;
import com.talvira.webborwer.util.UpdateZip;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSource;

public class UpdateFileUtils {

    /**
     * 资源更新接口
     */
    private static final String HTTP_APK = "https://screening.api.dev.vision-service.example/common/client-version/last?client=16";

    /**
     * All paths sit under a hidden folder at the external storage root. oldZip is the "production"
     * folder path with ".zip" appended.
     */
    private static final String curDir = Environment.getExternalStorageDirectory() + "/.talvira_web/apps";
    private static final String zipDir = curDir + "/zip";
    private static final String oldDir = curDir + File.separator + "production";
    private static final String oldZip = oldDir + ".zip";


    /**
     * 递归删除所有文件和文件夹
     */
    public static void deleteDirWihtFile(File file) {
        // Returns without action for null, missing or non-directory input. Files are deleted
        // directly and subfolders recursively, so the folder is empty before its own delete.
        if (file == null || !file.exists() || !file.isDirectory())
            return;
        for (File file1 : file.listFiles()) {
            if (file1.isFile()) {
                file1.delete();
            } else if (file1.isDirectory()) {
                deleteDirWihtFile(file1); // 递规的方式删除文件夹
            }
        }
        file.delete();// 删除目录本身
    }

    /**
     * Returns false when the source is missing or when renameTo fails. Callers treat false as a
     * failed move.
     */
    private static boolean moveFile(String old, String nw) {
        File oldFile = new File(old);
        if (oldFile.exists()) {
            return oldFile.renameTo(new File(nw));
        }
        return false;
    }

    /**
     * runAfterLogic does not run here. It runs later from end(), once the asynchronous check or
     * update has finished.
     */
    public static void check(Context context, Runnable runAfterLogic) {
        ProgressDialog progressDialog = showLoadingTip(context);
        checkIfNeedUpdate(progressDialog, runAfterLogic);
    }

    private static void checkIfNeedUpdate(AlertDialog dialog, Runnable runAfterLogic) {
        String httpUrl = HTTP_APK;
        // Non-DEV builds drop the "dev." segment from the host, so they query the endpoint without
        // it.
        if (!BuildConfig.DEV) {
            httpUrl = httpUrl.replace("dev.", "");
        }
        HttpUtils.get().get(httpUrl, new HttpUtils.OnRequestListener() {
            @Override
            public void onSuccess(Response response) {
                // Only status 200 is parsed. Any other code closes the response and ends without
                // updating.
                if (response.code() == 200) {
                    String str = getBodyString(response.body());
                    response.close();
                    if (TextUtils.isEmpty(str)) {
                        end("s=null", dialog, runAfterLogic);
                        return;
                    }
                    // The body must be a flat JSON object whose values map to strings. Other
                    // shapes throw and end the flow.
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<LinkedHashMap<String, String>>() {
                    }.getType();
                    LinkedHashMap<String, String> map = null;
                    try {
                        map = gson.fromJson(str, type);
                    } catch (Exception e) {
                        end("异常数据", dialog, runAfterLogic);
                        return;
                    }

                    if (map == null) {
                        end("map=null", dialog, runAfterLogic);
                        return;
                    }
                    String nwver = map.get("versionNum");
                    // If "versionNum" is missing or not numeric, parseInt throws and code stays
                    // -1. An update then happens only if the stored code is below -1.
                    int code = -1;
                    try {
                        code = Integer.parseInt(nwver);
                    } catch (Exception e) {
                    }
                    // Example: stored 3 and server "5" gives 3 < 5, so the zip at "appUrl" is
                    // downloaded. Stored 5 and server "5" is ignored.
                    if (AppSettings.INSTANCE.getOldCode() < code) {
                        String url = map.get("appUrl");
                        updateTask(url, code, dialog, runAfterLogic);
                    } else {
                        end("忽略更新", dialog, runAfterLogic);
                    }
                } else {
                    response.close();
                    end("code!=200", dialog, runAfterLogic);
                }
            }

            @Override
            public void onFailed(Exception e) {
                end("下载错误", dialog, runAfterLogic);
            }
        });
    }

    /**
     * Every path of the check and update calls this exactly once, so the spinner is always
     * dismissed and the follow-up always runs.
     */
    private static void end(String info, DialogInterface dialog, Runnable runAfterLogic) {
        dialog.dismiss();
        if (runAfterLogic != null) {
            runAfterLogic.run();
        }
    }

    /**
     * Returns "" for a null body. It first reads the whole stream in the platform's default
     * charset. On failure it decodes whatever is already buffered, using the content-type charset
     * or UTF-8. The clone leaves the buffer itself unread.
     */
    public static String getBodyString(ResponseBody body) {
        BufferedSource source;
        String returnString = "";
        if (body != null) {
            source = body.source();
            try {
                returnString = source.readString(Charset.defaultCharset());
            } catch (Exception e) {
                Buffer buffer = source.buffer();
                Charset charset = Util.UTF_8;
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    try {
                        charset = contentType.charset(Util.UTF_8);
                    } catch (UnsupportedCharsetException e1) {
                    }
                }
                returnString = buffer.clone().readString(charset);
            }
        }
        return returnString;
    }

    private static void updateTask(String url, final int nowCode, DialogInterface dialog, Runnable runAfterLogic) {
        // The download target folder must exist before HttpUtils writes the file into it.
        final File directory = new File(zipDir);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        HttpUtils.get().download(url, zipDir, new HttpUtils.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String absolutePath) {
                // The previous zip is removed first so the rename target is free.
                File oldZipFile = new File(oldZip);
                if (oldZipFile.exists()) {
                    oldZipFile.delete();
                }
                File f = new File(absolutePath);
                // Files under 262,144 bytes (256 × 1024) are deleted and the flow still ends as a
                // success. No extraction happens and the stored code stays unchanged.
                if (f.length() < 1024 * 256) {
                    f.delete();
                } else {
                    if (moveFile(absolutePath, oldZip)) {
                        try {
                            // The new code and first-launch flag are saved only after extraction
                            // finishes without an exception. A failed extraction keeps the old
                            // code, so the next check tries again.
                            UpdateZip.INSTANCE.update(new File(oldZip));
                            AppSettings.INSTANCE.setOldCode(nowCode);
                            AppSettings.INSTANCE.setFirstLauch(false);
                        } catch (Exception e) {
                            end("解压失败:" + e.toString(), dialog, runAfterLogic);
                            return;
                        }
                    } else {
                        end("移动失败", dialog, runAfterLogic);
                        return;
                    }
                }
                end("下载成功", dialog, runAfterLogic);
            }

            @Override
            public void onDownloading(int progress) {

            }

            @Override
            public void onDownloadFailed(Exception e) {
                end("下载错误", dialog, runAfterLogic);
            }
        });
    }

    /**
     * Because the dialog cannot be cancelled, only end() closes it.
     */
    private static ProgressDialog showLoadingTip(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("资源更新中..");
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

}
