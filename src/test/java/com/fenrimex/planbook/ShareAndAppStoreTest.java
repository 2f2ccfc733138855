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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** MShareSDK's share sheet, ToSXTB's hand-over to the app store, and SignUtils' JSON helpers. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndAppStoreTest {

    private static final String STORE_ACTION = "com.returntoappstore.CpicAppstoreService";

    @Test
    public void sharesdkHandsTheChosenPlatformsContentOnToAndroidSharing() throws Exception {
        MainActivity activity = PluginCall.start();
        PluginCall.run(activity, "MShareSDK", "sharesdk",
                "[\"http://img.test/a.png\",\"http://site.test/page\",\"Plan\",\"Read this \",\"A plan for you\"]");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Wechat, WechatMoments, QQ, SinaWeibo, ShortMessage]", Arrays.toString(shadowOf(sheet).getItems()));
        shadowOf(sheet).clickOnItem(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Plan", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A plan for you http://site.test/page", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goSendsTheSignedDataToTheAppStoreServiceAndUnbinds() throws Exception {
        MainActivity activity = PluginCall.start();
        String args = "[{\"authentication\":\"" + des3("pass-42") + "\",\"params\":{\"userid\":\"u7\"}}]";
        ShadowApplication app = shadowOf(activity.getApplication());

        PluginCall.run(activity, "ToSXTB", "Go", args);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getBoundServiceConnections().isEmpty());

        CpicAppstoreService store = Robolectric.buildService(CpicAppstoreService.class).create().get();
        ComponentName name = new ComponentName("com.returntoappstore", CpicAppstoreService.class.getName());
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(name, new IntentFilter(STORE_ACTION));
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent(STORE_ACTION).setComponent(name), name, store.onBind(null));

        PluginCall.run(activity, "ToSXTB", "Go", args);
        PluginCall.until(() -> app.getUnboundServiceConnections().size() == 1);
        assertEquals(1, store.received.size());
        JSONObject sent = new JSONObject(SignUtils.decode(store.received.get(0)));
        assertEquals("pass-42", sent.getString("authentication"));
        assertEquals("u7", sent.getJSONObject("params").getString("userid"));
    }

    @Test
    public void signUtilsJsonHelpers() throws Exception {
        String request = "{\"params\":{\"userid\":\"u1\",\"sessionToken\":\"t1\",\"devicesn\":\"d1\"}}";
        JSONObject response = new JSONObject(SignUtils.responseSignUrl(request, SignUtils.RESULT_CODE_SUCCESS));
        assertEquals("1", response.getJSONObject("params").getString("businessparams"));
        assertEquals("u1", response.getJSONObject("params").getString("userid"));
        JSONObject added = new JSONObject(SignUtils.addParamToSignUrl(request, new JSONObject("{\"k\":\"v\"}")));
        assertEquals("v", added.getJSONObject("params").getJSONObject("businessparams").getString("k"));

        assertEquals("3", SignUtils.getResultCode("{\"result\":{\"result\":\"3\"}}"));
        assertEquals("", SignUtils.getResultCode("{}"));

        assertEquals("t1", SignUtils.getParamsValue(request, "sessionToken"));
        assertEquals("noSxtbSubarea", SignUtils.getParamsValue(request, "SxtbSubarea"));
        assertEquals("", SignUtils.getParamsValue(request, "other"));

        JSONObject ipArea = new JSONObject(SignUtils.getIPAreaParam(request));
        assertEquals("com.apperian.easesdk.networkchannel", ipArea.getString("method"));
        assertEquals(1, ipArea.getInt("id"));
        assertEquals("{\"sessionToken\":\"t1\",\"userid\":\"u1\",\"devicesn\":\"d1\"}", ipArea.getJSONObject("params").toString());
    }

    /** What the web page sends as authentication: triple DES with AndroidDes3Util's key and IV, in Base64. */
    private static String des3(String clear) throws Exception {
        String key = ReflectionHelpers.getStaticField(AndroidDes3Util.class, "SECRET_KEY");
        String iv = ReflectionHelpers.getStaticField(AndroidDes3Util.class, "IV");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes("UTF-8"))),
                new IvParameterSpec(iv.getBytes("UTF-8")));
        return Base64.encodeToString(cipher.doFinal(clear.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
