package com.fenrimex.planbook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the web page's part: one cordova.exec call through MainActivity's plug-in manager,
 * recording every result the plug-in sends.
 */
public class PluginCall extends CallbackContext {

    public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

    public PluginCall() {
        super("test", null);
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static PluginCall run(MainActivity activity, String service, String action, String rawArgs)
            throws JSONException {
        PluginCall call = new PluginCall();
        activity.getAppView().getPluginManager().getPlugin(service).execute(action, rawArgs, call);
        return call;
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }

    /** Runs the main looper until the count of results is reached, or fails after 10 s. */
    public PluginResult await(int count) {
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result " + count + ", got " + results.size());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
