/*
 * Checks a server for a newer app version and, if there is one, downloads and installs the new
 * APK. On the "update" action it posts to the configured update URL on a background thread and
 * compares the returned version with the installed versionName. If the server's version is newer,
 * it sends message 0 to the Handler built in initialize, which asks the user to confirm. On
 * confirmation it downloads the APK to external storage with a progress dialog, then opens it with
 * the system installer. Results go back through the CallbackContext saved by the latest execute
 * call, and initialize must run before any action because it sets up the handler, directory and
 * dialog.
 */
package com.fenrimex.cmf.cordova.plugins.update;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.fenrimex.cmf.frame.http.CmfHttp;
import com.fenrimex.cmf.frame.http.CmfResponse;
import com.fenrimex.cmf.frame.http.async.CmfHttpAsyncCallback;
import com.fenrimex.cmf.frame.http.async.CmfHttpAsyncMode;
import com.fenrimex.cmf.frame.http.async.CmfHttpTask;
import com.fenrimex.planbook.utils.APPContants;

import java.io.File;
import java.net.HttpURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class MUpdate extends CordovaPlugin {

    /**
     * Installed versionName, filled once in initialize and used as the left side of
     * compareVersion.
     */
    private String currentVersion;
    /**
     * Set from the "URL" field of each successful update response and read later by the confirm
     * button, so it always holds the most recent server answer.
     */
    private String DOWNLOAD_URL;
    /**
     * Timeouts are in seconds; update() skips any setter whose value is 0 or below, leaving the
     * HTTP client's own default.
     */
    private int connectTimeout = 10; // 秒
    private int writeTimeout = 10;
    private int readTimeout = 10;

    private CordovaInterface cordova;
    /**
     * Replaced on every execute call, so download success or error is reported to whichever call
     * came last.
     */
    private CallbackContext callbackContext;

    private Dialog dialog;
    /**
     * Built as external storage root plus DOWNLOADPATH and joined to APPName with no separator, so
     * DOWNLOADPATH must end with one for the file to land inside the directory.
     */
    private String DIR;// 新版本apk存放地址
    private String APPName = "PlanBook.apk";// 新版本apk名字
    private Handler handler;

    /**
     * 取得插件实例，初始化的工作一般也在这里面做。
     * @param cordova
     * @param webView
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.cordova = cordova;

        // Must follow the cordova assignment above, because getVersion reads this.cordova.
        this.currentVersion = this.getVersion();

        this.DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + APPContants.DOWNLOADPATH;

        // On Android 6.0 and later, asks for both storage permissions if write access is missing;
        // the request is asynchronous and no result is handled here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(this.cordova.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        this.cordova.getActivity(),
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        }

        // Only message 0 does anything: it means the server version is newer, and it shows the
        // confirm dialog; other message codes fall through.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // 有新版本，提示用户更新
                        AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity())
                                .setTitle("有新版本").setMessage("是否立刻更新？")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Creates the download directory first so the download
                                        // target has an existing parent.
                                        File file = new File(DIR);
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        downloadfile(APPName, DIR + APPName, DOWNLOAD_URL);
                                    }
                                })
                                .create();
                        dialog.show();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // One progress dialog is created here and reused for every download; onProgress sets its
        // maximum and position in kilobytes.
        this.downloadDialog = new ProgressDialog(cordova.getActivity());
        this.downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.downloadDialog.setCancelable(true);
        this.downloadDialog.setCanceledOnTouchOutside(false);
        this.downloadDialog.setMessage("正在下载...");
        // 监听Cancel事件
        this.downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // 如果存在Task执行中，则Cancel掉
                if (null != downloadAsync && downloadAsync.getStatus() == AsyncTask.Status.RUNNING) {
                    downloadAsync.cancel();
                    downloadAsync = null;
                }
            }
        });
    }

    /**
     * 执行插件
     * @param action
     * @param args
     * @param callbackContext
     * @return
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if ("update".equals(action)) {
            // update
            this.update();
            return true;
        }
        // Returning false makes Cordova report the action as unknown.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 版本更新
    public void update() {
        // The HTTP request runs on Cordova's thread pool, so the blocking post below stays off the
        // caller's thread.
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                CmfHttp http = CmfHttp.create().url(APPContants.UPDATE_URL);
                if (connectTimeout > 0) {
                    http.connectTimeout(connectTimeout);
                }
                if (writeTimeout > 0) {
                    http.writeTimeout(writeTimeout);
                }
                if (readTimeout > 0) {
                    http.readTimeout(readTimeout);
                }

                // Synchronous call; the worker thread waits here until the response or a timeout.
                CmfResponse response = http.post().response();

                successCallback(response);
            }
        });
    }

    // 正常回调
    private void successCallback(CmfResponse response) {
        try {
            if (response.success()) {
                // The body must be JSON with string fields VersionCode, URL and Force; a missing
                // field makes getString throw JSONException, which is caught below and reported as
                // an error.
                JSONObject JSON = new JSONObject(response.content());
                String versionCode = JSON.getString("VersionCode");

                DOWNLOAD_URL = JSON.getString("URL");

                String force = JSON.getString("Force");

                // A negative result means the server is newer, e.g. current "1.2" against server
                // "1.3" gives -1, and a dialog is requested.
                int result = compareVersion(currentVersion, versionCode);
                if (result < 0) {
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                }

            }
            else {
                System.out.println(response.message());
                failCallback(response.message());
            }

        } catch (Exception e) {
            // Also catches NumberFormatException from compareVersion when a version segment is not
            // an integer.
            failCallback(e.getMessage());
        }
    }

    // 异常回调
    private void failCallback(String err) {
        callbackContext.error(err);
    }

    /**
     * 获取版本号
     * @return 当前应用的版本号
     */
    public String getVersion() {

        //获取packagemanager的实例
        PackageManager packageManager = this.cordova.getActivity().getPackageManager();
        //getPackageName()是你当前类的包名，0代表不附加标志
        PackageInfo packInfo = null;
        try {
            // Flag 0 asks for the basic package info only, which is enough for versionName.
            packInfo = packageManager.getPackageInfo(this.cordova.getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionName;
    }

    public int compareVersion(String version1, String version2) {
        int result = 1;
        if (version1.equals(version2)) {
            result = 0;
        } else {
            String[] version1Array = version1.split("\\.");
            String[] version2Array = version2.split("\\.");

            int index = 0;
            int minLen = Math.min(version1Array.length, version2Array.length);
            int diff = 0;

            // Stops at the first unequal segment, leaving its difference in diff, or runs through
            // all shared segments with diff 0.
            while (index < minLen && (diff = Integer.parseInt(version1Array[index]) - Integer.parseInt(version2Array[index])) == 0) {
                index++;
            }

            // All shared segments are equal, so any non-zero leftover segment decides: one in
            // version1 makes it newer, one in version2 makes it older.
            if (diff == 0) {
                for (int i = index; i < version1Array.length; i++) {
                    if (Integer.parseInt(version1Array[i]) > 0) {
                        return result;
                    }
                }

                for (int i = index; i < version2Array.length; i++) {
                    if (Integer.parseInt(version2Array[i]) > 0) {
                        return -1;
                    }
                }

                return 0;
            } else {
                result = diff > 0 ? 1 : -1;
            }
        }
        return result;
    }

    /**
     * Request code passed with the permission request above.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * 下载相关参数
     */
    private CmfHttpTask downloadAsync = null;
    private ProgressDialog downloadDialog = null;

    public void downloadfile(String name,String path,String url){
        // Only one download runs at a time; a second request while one is running reports "IN
        // DOWNLOADING" and starts nothing.
        if (downloadAsync != null && downloadAsync.getStatus() == AsyncTask.Status.RUNNING) {
            callbackContext.error("IN DOWNLOADING");
            return;
        }

        downloadAsync = null;
        downloadAsync = CmfHttpTask.create(CmfHttpAsyncMode.GET).url(url).download(path);
        downloadAsync.responseProgress(null);
        downloadAsync.setCallback(new CmfHttpAsyncCallback() {

            @Override
            public void onCallback(int httpCode, String message, String content, File file) {
                // On HTTP 200 the installer is launched first, then the absolute path of the
                // downloaded file is sent to JavaScript.
                if (httpCode == HttpURLConnection.HTTP_OK) {
                    openFile(cordova.getActivity(),DIR + APPName);
                    callbackContext.success(file.getAbsolutePath());
                }
                else {
                    String err = "unknow";
                    if (message != null) {
                        err = message;
                    }

                    // The toast text depends on connectivity, but the error sent to JavaScript is
                    // the same message in both cases, or "unknow" when message is null.
                    if (isNetworkConnected()) {
                        Toast.makeText(cordova.getActivity(), "下载失败 : " + err, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(cordova.getActivity(), "网络连接失败,请检查网络设置!", Toast.LENGTH_SHORT).show();
                    }
                    callbackContext.error(err);
                }
            }

            @Override
            public void onCancelHttp() {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
            }

            @Override
            public void onProgress(final long pos, final long total, final int type) {
                // Type -1 starts a download: progress is reset to 0 by adding minus the current
                // value and the maximum is set in KB, e.g. 5,242,880 bytes gives 5120. Type 1 ends
                // the download and hides the dialog. Any other type moves the bar to pos in KB.
                if (type == -1) {
                    if (downloadDialog != null) {
                        downloadDialog.incrementProgressBy(-downloadDialog.getProgress());
                        downloadDialog.setMax((int)(total / 1024));
                        downloadDialog.show();
                    }
                }
                else if (type == 1) {
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                }
                else {
                    if (downloadDialog != null) {
                        downloadDialog.setProgress((int)(pos / 1024));
                    }
                }
            }
        });
        downloadAsync.execute();
    }

    /**
     * True only when an active network exists and reports itself available; no active network or
     * any exception gives false.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) this.cordova
                    .getActivity().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Starts a VIEW intent for the file with the APK MIME type so the system installer opens it;
     * FLAG_ACTIVITY_NEW_TASK runs it in its own task.
     */
    public void openFile(Context mcontext,String strPath) {
        Intent mintent = new Intent();
        mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mintent.setAction(Intent.ACTION_VIEW);
        mintent.setDataAndType(Uri.fromFile(new File(strPath)), "application/vnd.android.package-archive");
        mcontext.startActivity(mintent);

    }
}
