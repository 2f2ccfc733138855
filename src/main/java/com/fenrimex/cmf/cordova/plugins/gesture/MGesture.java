/*
 * Lets the web layer create, check, remove and query gesture passwords kept per name in the
 * private "GesturePassword" preferences. Editing and verifying open separate screens for a result
 * and reply later from onActivityResult, while clearing and querying reply at once from the stored
 * values. initialize must run first, since it sets the activity handle and the preferences that
 * execute reads. Only the callback of the latest execute is kept, so a call made while a screen is
 * open replaces the one that screen's result will answer.
 */
package com.fenrimex.cmf.cordova.plugins.gesture;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class MGesture extends CordovaPlugin {

    private CordovaInterface cordova;
    /**
     * Overwritten by every execute; onActivityResult answers through it.
     */
    private CallbackContext callbackContext;
    private SharedPreferences spf;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.cordova = cordova;
        spf = cordova.getActivity().getSharedPreferences("GesturePassword", Activity.MODE_PRIVATE);
    }

    @Override
    public boolean execute(String action, CordovaArgs args,
                           CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;

        // 判断目标方法
        if (action.equals("editGesture")) {
            String name = args.getString(0);

            Intent intent = new Intent(cordova.getActivity(), MGestureEditActivity.class);
            intent.putExtra("name", name);
            // Request code 301 sends this screen's result to the edit branch of onActivityResult.
            cordova.startActivityForResult(this, intent, 301);
        } else if (action.equals("verifyGesture")) {
            String name = args.getString(0);

            String head = null;
            // The second argument is optional; when it is absent or JSON null, the verify screen
            // gets a null head.
            if (!args.isNull(1)) {
                head = args.getString(1);
            }

            String pass = spf.getString(name, null);
            // Verification starts only when a non-empty value is stored for the name; otherwise
            // the call fails at once with an error.
            if (pass != null && !pass.equals("")) {
                Intent intent = new Intent(cordova.getActivity(), MGestureVerifyActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("head", head);
                cordova.startActivityForResult(this, intent, 302);
            } else {
                callbackContext.error("no gesture for " + name);
            }
        } else if (action.equals("clearGesture")) {
            String name = args.getString(0);

            // Removing a name that has no stored value still reports success.
            spf.edit().remove(name).commit();

            callbackContext.success("clearGestureOk");
        } else if (action.equals("hasGesture")) {
            String name = args.getString(0);

            String pass = spf.getString(name, null);
            // The answer is the string "true" or "false", not a boolean.
            if (pass != null && !pass.equals("")) {
                callbackContext.success("true");
            } else {
                callbackContext.success("false");
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 判断调起来源: 301 为编辑手势, 302 为验证手势
        if (requestCode == 301) {
            // RESULT_OK is -1 and RESULT_CANCELED is 0; code 1 carries its error text in the "msg"
            // extra, and any other code sends no reply.
            switch (resultCode) {
                case 1:
                    callbackContext.error(intent.getStringExtra("msg"));
                    break;
                case Activity.RESULT_OK:
                    callbackContext.success();
                    break;
                case Activity.RESULT_CANCELED:
                    callbackContext.success("cancel");
                    break;
            }
        } else if (requestCode == 302) {
            switch (resultCode) {
                case 1:
                    callbackContext.error(intent.getStringExtra("msg"));
                    break;
                case Activity.RESULT_OK:
                    callbackContext.success();
                    break;
                case Activity.RESULT_CANCELED:
                    callbackContext.success("cancel");
                    break;
                // Beyond the edit outcomes, verification maps codes 2, 3 and 4 to fixed success
                // strings.
                case 2:
                    callbackContext.success("forget");
                    break;
                case 3:
                    callbackContext.success("other");
                    break;
                case 4:
                    callbackContext.success("error5");
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        spf = null;
    }
}
