package com.fenrimex.planbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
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

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static PluginCall run(MainActivity activity, String service, String action, String rawArgs)
            throws JSONException {
        PluginCall call = new PluginCall();
        activity.getAppView().getPluginManager().getPlugin(service).execute(action, rawArgs, call);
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
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
