package com.fenrimex.planbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the web page's part: one cordova.exec call through MainActivity's plug-in manager,
 * recording every result the plug-in sends.
 */
public class PluginCall extends CallbackContext {

    public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

    public PluginCall() {
        super("test", null);
    }

    /** Starts MainActivity; its web view reports the launch page loaded, which ends Cordova's load timeout. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = (WebView) activity.getAppView().getView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, view.getUrl(), null);
        client.onPageFinished(view, view.getUrl());
        return activity;
    }

    /** The call as PluginManager.exec makes it, with the answers that exec itself gives the page. */
    public static PluginCall run(MainActivity activity, String service, String action, String rawArgs) {
        PluginCall call = new PluginCall();
        CordovaPlugin plugin = activity.getAppView().getPluginManager().getPlugin(service);
        try {
            if (plugin == null) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            } else if (!plugin.execute(action, rawArgs, call)) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            call.error(e.getMessage());
        }
        return call;
    }

    /** Starts the screen that the plug-in asked for, as the system would. */
    public static <T extends Activity> T screen(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Hands the screen's result back to the activity that started it for a result. */
    public static void handBack(MainActivity activity, Intent started, Activity screen) {
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }

    /** Runs the main looper until done holds, or fails after 10 s. */
    public static void until(BooleanSupplier done) {
        if (!within(10000, done)) {
            throw new AssertionError("timed out");
        }
    }

    /** Runs the main looper until done holds or the time is up; whether it holds. */
    public static boolean within(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** Waits for the count of results; the last of them. */
    public PluginResult await(int count) {
        until(() -> results.size() >= count);
        return results.get(count - 1);
    }

    public PluginResult await() {
        return await(1);
    }

    /** The message of the first result, waited for. */
    public String message() {
        return await().getStrMessage();
    }

    public boolean ok() {
        return await().getStatus() == PluginResult.Status.OK.ordinal();
    }
}
