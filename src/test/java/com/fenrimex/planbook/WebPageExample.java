package com.fenrimex.planbook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in its host and plays the web page's part: each line of the file named by
 * -Dcalls is one call, "service action [args]", run through MainActivity's plug-in manager.
 * A call unanswered after 5 s prints "(no answer)" and the intent that it started, if any.
 * Not a test: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = PluginCall.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2) {
                continue;
            }
            shadowOf(activity).clearNextStartedActivities();
            PluginCall answer = PluginCall.run(activity, call[0], call[1], call.length > 2 ? call[2] : "[]");
            if (PluginCall.within(5000, () -> !answer.results.isEmpty())) {
                PluginResult result = answer.await();
                System.out.println(call[0] + "." + call[1] + " -> " + PluginResult.StatusMessages[result.getStatus()]
                        + " " + result.getMessage());
            } else {
                Intent started = shadowOf(activity).getNextStartedActivity();
                System.out.println(call[0] + "." + call[1] + " -> (no answer)" + (started == null ? "" : " " + started.toUri(0)));
            }
        }
    }
}
