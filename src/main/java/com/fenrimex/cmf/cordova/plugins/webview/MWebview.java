/*
 * Gives JavaScript one action, "clearCache", which wipes the app's cache directory and the
 * WebView's cached data. The work is posted to the WebView's thread, which deletes the activity
 * cache directory recursively, clears the WebView cache including disk files, and deletes two
 * WebView databases. Success is reported as soon as the work is queued, before it runs.
 */
package com.fenrimex.cmf.cordova.plugins.webview;

import android.util.Log;
import android.webkit.WebView;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class MWebview extends CordovaPlugin {

    private CallbackContext mCallbackContext = null;
    private WebView mWebView;
    private CordovaInterface mCordowa;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Assumes the Cordova web view's underlying view is an Android WebView; the cast fails
        // otherwise.
        mWebView = (WebView) webView.getView();
        mCordowa = cordova;
    }

    /**
     * 执行插件
     *
     * @param action
     * @param args
     * @param callbackContext
     * @return
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;

        if ("clearCache".equals(action)) {
            try {
                // The try block only covers queuing the Runnable; an exception thrown inside run
                // is not caught here.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        File file = mCordowa.getActivity().getCacheDir();
                        delFile(0 ,file );

                        //清除缓存相关
                        mWebView.clearCache(true);
                        mCordowa.getActivity().getApplicationContext().deleteDatabase("webview.db");
                        mCordowa.getActivity().getApplicationContext().deleteDatabase("webviewCache.db");
                    }
                });

                // Sent right after queuing, so JavaScript hears success before the deletions have
                // happened.
                mCallbackContext.success("clearCache Success");
            }  catch (Exception e) {
                mCallbackContext.error(e.getMessage());
            }

            return true;
        }

        // Any other action returns false, which Cordova reports as unknown.
        return false;
    }

    /**
     * Deletes files in place and recurses into subdirectories, then removes the directory itself,
     * including the root passed at depth 0. depth is used only in the log tag. Null, missing or
     * non-directory arguments do nothing.
     */
    private void delFile(int depth , File file){
        if(file != null && file.exists() && file.isDirectory()){
            Log.d( "删除文件--"+depth , file.getAbsolutePath());
            for (File subFile : file.listFiles()) {
                Log.d("--删除文件", file.getAbsolutePath());
                if(subFile.isDirectory()){
                    //递归删除文件夹
                    delFile(depth+1,subFile);
                }else{
                    //删除文件
                    subFile.delete();
                }
            }
            //注释此行的话，当前目录文件不会删除
            file.delete();
        }
    }
}
