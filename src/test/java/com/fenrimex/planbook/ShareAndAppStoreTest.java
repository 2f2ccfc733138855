/*
 * Checks MShareSDK's share sheet and ToSXTB's Go action through PluginCall against a started
 * MainActivity. The share test picks a sheet entry and reads the ACTION_SEND intent wrapped in the
 * chooser. The app-store test first runs Go with nothing to bind. It then registers a built
 * CpicAppstoreService with the package manager and the shadow application, and reads what the
 * service received. A last run forces the worker to see the service missing just before it
 * connects, by blocking inside ShadowLog's stream.
 */
package com.fenrimex.planbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.fenrimex.cmf.cordova.plugins.toSXTB.SignUtils;
import com.fenrimex.planbook.utils.AndroidDes3Util;
import com.returntoappstore.CpicAppstoreService;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** MShareSDK's share sheet and ToSXTB's hand-over to the app store. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndAppStoreTest {

    /**
     * Used both as the bind intent's action and as the service's intent filter, so that binding
     * resolves to the registered component.
     */
    private static final String STORE_ACTION = "com.returntoappstore.CpicAppstoreService";

    @Test
    public void sharesdkHandsTheChosenPlatformsContentOnToAndroidSharing() throws Exception {
        MainActivity activity = PluginCall.start();
        // Of the five arguments, the checks below find the third as the subject, and the second
        // and fifth inside the shared text.
        PluginCall.run(activity, "MShareSDK", "sharesdk",
                "[\"http://img.test/a.png\",\"http://site.test/page\",\"Plan\",\"Read this \",\"A plan for you\"]");
        // The sheet's dialog is posted to the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sheet).clickOnItem(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Plan", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("A plan for you"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://site.test/page"));
    }

    @Test
    public void goSendsTheSignedDataToTheAppStoreServiceAndUnbinds() throws Exception {
        MainActivity activity = PluginCall.start();
        // authentication is encrypted and Base64-encoded the way the web page sends it; params is
        // an object passed along.
        String args = "[{\"authentication\":\"" + des3("pass-42") + "\",\"params\":{\"userid\":\"u7\"}}]";
        ShadowApplication app = shadowOf(activity.getApplication());

        // With no service registered, the bind cannot connect. The sleep lets the worker give up,
        // and afterwards no connection may stay bound.
        PluginCall.run(activity, "ToSXTB", "Go", args);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getBoundServiceConnections().isEmpty());

        // received records each payload that Go hands to the service through its binder.
        CpicAppstoreService store = Robolectric.buildService(CpicAppstoreService.class).create().get();
        ComponentName name = new ComponentName("com.returntoappstore", CpicAppstoreService.class.getName());
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(name, new IntentFilter(STORE_ACTION));
        // Makes bindService with this exact intent connect to the created service's binder.
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent(STORE_ACTION).setComponent(name), name, store.onBind(null));

        PluginCall.run(activity, "ToSXTB", "Go", args);
        // A single unbind marks the end of the hand-over.
        PluginCall.until(() -> app.getUnboundServiceConnections().size() == 1);
        assertEquals(1, store.received.size());
        // The payload decodes with SignUtils to JSON whose authentication is back in clear text,
        // so Go decrypts it before sending.
        JSONObject sent = new JSONObject(SignUtils.decode(store.received.get(0)));
        assertEquals("pass-42", sent.getString("authentication"));
        assertEquals("u7", sent.getJSONObject("params").getString("userid"));

        // the store connects between the worker's check for it and its wait: the log line
        // there holds the worker until then
        CountDownLatch checked = new CountDownLatch(1), connected = new CountDownLatch(1);
        // The real stream is kept so the finally block can restore it for later tests.
        PrintStream log = ShadowLog.stream;
        // Discards all output except two lines. The connect line releases connected, and the
        // null-check line releases checked, then blocks the logging worker for up to 5 s until the
        // service has connected.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("onServiceConnected")) {
                    connected.countDown();
                } else if (line.contains("mICpicAppstoreService == null")) {
                    checked.countDown();
                    try {
                        connected.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        try {
            PluginCall.run(activity, "ToSXTB", "Go", args);
            // Returns once the worker has logged that the service was still null, which means it
            // is now held inside println.
            assertTrue(checked.await(5, TimeUnit.SECONDS));
            // binding again took the connection off the unbound list; the hand-over puts it back
            PluginCall.until(() -> store.received.size() == 2 && app.getUnboundServiceConnections().size() == 1);
        } finally {
            ShadowLog.stream = log;
        }

        // Action names are case sensitive, so go is not Go and is answered INVALID_ACTION.
        PluginCall call = PluginCall.run(activity, "ToSXTB", "go", args);
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call.await().getStatus());
    }

    /** What the web page sends as authentication: triple DES with AndroidDes3Util's key and IV, in Base64. */
    private static String des3(String clear) throws Exception {
        // Key and IV are read by reflection from AndroidDes3Util, so the test encrypts exactly as
        // that class decrypts.
        String key = ReflectionHelpers.getStaticField(AndroidDes3Util.class, "SECRET_KEY");
        String iv = ReflectionHelpers.getStaticField(AndroidDes3Util.class, "IV");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // DESedeKeySpec takes the first 24 bytes of the key's UTF-8 form; CBC with PKCS5 padding
        // needs the 8-byte IV.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes("UTF-8"))),
                new IvParameterSpec(iv.getBytes("UTF-8")));
        // NO_WRAP keeps the Base64 on one line, so it can sit inside a JSON string.
        return Base64.encodeToString(cipher.doFinal(clear.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
