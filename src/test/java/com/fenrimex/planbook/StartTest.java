/*
 * Starts MainActivity and checks the plug-ins that need only the Android host, together with the
 * uncaught-exception handler that the start installs. Each test calls through PluginCall and
 * checks either the answer or its effect: a started intent, stored preferences, a deleted cache
 * file or a written log.
 */
package com.fenrimex.planbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenrimex.cmf.frame.file.FileUtils;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start and the plug-ins that need nothing but the host. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void getEnvironmentAnswersTheConfiguredEnvironment() throws Exception {
        MainActivity activity = PluginCall.start();
        // Looks the environment string up by name at runtime, so the check follows whatever value
        // the build configures.
        String configured = activity.getString(activity.getResources().getIdentifier("environment", "string", activity.getPackageName()));
        PluginCall call = PluginCall.run(activity, "AppData", "getEnvironment", "[]");
        assertTrue(call.ok());
        assertEquals(configured, call.message());
    }

    @Test
    public void sharedPreferencesSaveAndReadBack() throws Exception {
        MainActivity activity = PluginCall.start();
        assertTrue(PluginCall.run(activity, "MSharedPreferences", "saveSharedPreferences", "[\"user\",\"ann\"]").ok());
        assertTrue(PluginCall.run(activity, "MSharedPreferences", "saveSharedPreferences", "[\"city\",\"Lyon\"]").ok());
        assertEquals("ann", PluginCall.run(activity, "MSharedPreferences", "readSharedPreferences", "[\"user\"]").message());
        assertEquals("Lyon", PluginCall.run(activity, "MSharedPreferences", "readSharedPreferences", "[\"city\"]").message());
        // A key never saved reads back as an empty message rather than an error.
        assertEquals("", PluginCall.run(activity, "MSharedPreferences", "readSharedPreferences", "[\"never\"]").message());
    }

    @Test
    public void telStartsACall() throws Exception {
        MainActivity activity = PluginCall.start();
        PluginCall.run(activity, "MPhone", "tel", "[\"*100#\"]");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel", intent.getData().getScheme());
        // Checking the scheme-specific part shows the # is kept as part of the number and does not
        // become a URI fragment.
        assertEquals("*100#", intent.getData().getSchemeSpecificPart());
        PluginCall call = PluginCall.run(activity, "MPhone", "dial", "[\"*100#\"]");
        // Only tel is an action of MPhone; dial falls through to INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call.await().getStatus());
    }

    @Test
    public void clearCacheEmptiesTheCacheDir() throws Exception {
        MainActivity activity = PluginCall.start();
        // The file is nested one folder down, so emptying the cache has to reach into
        // subdirectories.
        File cached = new File(activity.getCacheDir(), "page/old.html");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        PluginCall call = PluginCall.run(activity, "MWebview", "clearCache", "[]");
        assertEquals("clearCache Success", call.message());
        // The answer can arrive before the clearing finishes, so the file is checked only after
        // the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
    }

    @Test
    public void uncaughtExceptionIsLoggedInTheLogDir() throws Exception {
        PluginCall.start();
        // Calls the installed handler directly instead of throwing, so the test thread survives.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File[] logs = new File(FileUtils.getPath("log")).listFiles();
        assertTrue(logs.length > 0);
        // The first file in the log directory must hold the exception's message.
        assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath())).contains("boom"));
    }
}
