/*
 * Drives the MGesture plug-in as the web page would: each test asks it for an action through
 * PluginCall, opens the screen it started for a result, draws patterns on that screen's lock view
 * with synthetic touch events, hands the finished screen back to MainActivity and reads the
 * plug-in's answer. Edit screens come with request code 301 and verify screens with 302;
 * hasGesture and clearGesture answer without a screen.
 */
package com.fenrimex.planbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrimex.cmf.cordova.plugins.gesture.MGestureEditActivity;
import com.fenrimex.cmf.cordova.plugins.gesture.MGestureVerifyActivity;
import com.fenrimex.cmf.plugins.RES;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** MGesture's jobs: the edit and verify screens, drawn on with touch events. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own MainActivity.
     */
    private MainActivity main = PluginCall.start();
    private IntentForResult started;

    /** Opens the screen the plug-in asked for, as the system would. */
    private Activity open(Class<? extends Activity> screen, int requestCode) {
        // Takes the next start-for-result, so each call to open consumes one screen start.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return PluginCall.screen(screen, started.intent);
    }

    /** Hands the closed screen's result back to MainActivity. */
    private void close(Activity screen) {
        // The screen must have closed itself before its result is handed back.
        assertTrue(screen.isFinishing());
        PluginCall.handBack(main, started.intent, screen);
    }

    /** A finger going down on the first point of the pattern (1-9, row by row), through the others, up on the last. */
    private static void draw(Activity screen, String pattern) {
        // The lock view is the first child of gesture_container and is treated as a 3 by 3 grid.
        View lockView = ((ViewGroup) screen.findViewById(RES.id("gesture_container"))).getChildAt(0);
        int[] at = new int[2];
        lockView.getLocationInWindow(at);
        float cell = lockView.getWidth() / 3f;
        assertTrue(cell > 0);
        long t = SystemClock.uptimeMillis();
        for (int n = 0; n < pattern.length(); n++) {
            int p = pattern.charAt(n) - '1';
            // Each point hits its cell's centre: for '6', p is 5, column 2 and row 1, so x is left
            // + 2.5 cells and y is top + 1.5 cells.
            float x = at[0] + (p % 3 + 0.5f) * cell, y = at[1] + (p / 3 + 0.5f) * cell;
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t, n == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (n == pattern.length() - 1) {
                // The finger lifts where the last point was.
                screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Runs what the screen posted to the main looper, so its reaction to the pattern is done
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setGesture(String name, String pattern) throws Exception {
        PluginCall call = PluginCall.run(main, "MGesture", "editGesture", "[\"" + name + "\"]");
        Activity edit = open(MGestureEditActivity.class, 301);
        draw(edit, pattern);
        // After the first drawing the edit screen waits for the same pattern again.
        assertFalse(edit.isFinishing());
        draw(edit, pattern);
        close(edit);
        // The second, matching drawing closes the screen and the call succeeds.
        assertTrue(call.ok());
    }

    private String answer(String action, String args) throws Exception {
        return PluginCall.run(main, "MGesture", action, args).message();
    }

    @Test
    public void editGestureStoresThePatternDrawnTwice() throws Exception {
        // hasGesture answers the text true or false for the name given.
        assertEquals("false", answer("hasGesture", "[\"ann\"]"));
        setGesture("ann", "1478");
        assertEquals("true", answer("hasGesture", "[\"ann\"]"));
        // A pattern is kept per name, so another name still has none.
        assertEquals("false", answer("hasGesture", "[\"bob\"]"));
    }

    @Test
    public void twoDifferentPatternsStoreNothingAndCancelAnswersCancel() throws Exception {
        PluginCall call = PluginCall.run(main, "MGesture", "editGesture", "[\"ann\"]");
        Activity edit = open(MGestureEditActivity.class, 301);
        draw(edit, "123");
        // A second pattern that differs from the first closes nothing.
        draw(edit, "1235");
        assertFalse(edit.isFinishing());
        // the mismatch starts over: the next pattern is a first one again
        draw(edit, "1235");
        assertFalse(edit.isFinishing());
        edit.findViewById(RES.id("text_cancel")).performClick();
        close(edit);
        // Cancel answers "cancel" and stores nothing for the name.
        assertEquals("cancel", call.message());
        assertEquals("false", answer("hasGesture", "[\"ann\"]"));
    }

    @Test
    public void verifyGestureWithTheStoredPatternSucceeds() throws Exception {
        setGesture("ann", "15963");
        PluginCall call = PluginCall.run(main, "MGesture", "verifyGesture", "[\"ann\",\"Ann Lee\"]");
        Activity verify = open(MGestureVerifyActivity.class, 302);
        // The second argument is shown as the account text on the verify screen.
        assertEquals("Ann Lee", ((TextView) verify.findViewById(RES.id("text_phone_number"))).getText().toString());
        // A wrong pattern leaves the screen open; the right one then closes it.
        draw(verify, "1596");
        draw(verify, "15963");
        close(verify);
        assertEquals(PluginResult.Status.OK.ordinal(), call.await().getStatus());
        // The wrong attempt sent no result of its own: one result in all.
        assertEquals(1, call.results.size());
    }

    @Test
    public void fiveWrongPatternsAnswerError5() throws Exception {
        setGesture("ann", "2589");
        PluginCall call = PluginCall.run(main, "MGesture", "verifyGesture", "[\"ann\"]");
        Activity verify = open(MGestureVerifyActivity.class, 302);
        // Four wrong patterns keep the screen open; the fifth closes it with error5.
        for (int i = 0; i < 4; i++) {
            draw(verify, "147");
        }
        assertFalse(verify.isFinishing());
        draw(verify, "147");
        close(verify);
        assertEquals("error5", call.message());
    }

    @Test
    public void forgetOtherAccountAndBackAnswerTheirWords() throws Exception {
        setGesture("ann", "753");
        // Parallel arrays: null means leaving with the back key instead of a control.
        String[] controls = { "text_forget_gesture", "text_other_account", null };
        String[] answers = { "forget", "other", "cancel" };
        for (int i = 0; i < controls.length; i++) {
            // A null second argument is accepted.
            PluginCall call = PluginCall.run(main, "MGesture", "verifyGesture", "[\"ann\",null]");
            Activity verify = open(MGestureVerifyActivity.class, 302);
            if (controls[i] != null) {
                verify.findViewById(RES.id(controls[i])).performClick();
            } else {
                verify.onBackPressed();
            }
            close(verify);
            assertEquals(answers[i], call.message());
        }
    }

    @Test
    public void clearGestureRemovesThePattern() throws Exception {
        setGesture("ann", "456");
        // clearGesture answers clearGestureOk, and the name has no pattern after it.
        assertEquals("clearGestureOk", answer("clearGesture", "[\"ann\"]"));
        assertEquals("false", answer("hasGesture", "[\"ann\"]"));
    }

    @Test
    public void verifyWithoutAStoredPatternOpensNoScreenAndAnswersAnError() throws Exception {
        PluginCall call = PluginCall.run(main, "MGesture", "verifyGesture", "[\"ann\"]");
        // With no pattern stored, verifyGesture starts no screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(PluginResult.Status.ERROR.ordinal(), call.await().getStatus());
        assertEquals("no gesture for ann", call.message());

        // the pattern was removed between the call and the screen's start
        setGesture("ann", "123");
        call = PluginCall.run(main, "MGesture", "verifyGesture", "[\"ann\"]");
        // Clears the preferences where the plug-in keeps patterns, after the call but before the
        // screen is built.
        main.getSharedPreferences("GesturePassword", 0).edit().clear().commit();
        // The screen finds no pattern and closes at once, with the same error as before.
        close(open(MGestureVerifyActivity.class, 302));
        assertEquals(PluginResult.Status.ERROR.ordinal(), call.await().getStatus());
        assertEquals("no gesture for ann", call.message());
    }
}
