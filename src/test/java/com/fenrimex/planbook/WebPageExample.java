package com.fenrimex.planbook;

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
            PluginResult result = PluginCall.run(activity, call[0], call[1], call.length > 2 ? call[2] : "[]").await();
            System.out.println(call[0] + "." + call[1] + " -> " + PluginResult.StatusMessages[result.getStatus()]
                    + " " + result.getMessage());
        }
    }
}
