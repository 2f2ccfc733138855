package com.fenrimex.planbook;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * The app's one web screen: loads the launch page of config.xml, whose plug-ins it hosts.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    public CordovaWebView getAppView() {
        return appView;
    }
}
