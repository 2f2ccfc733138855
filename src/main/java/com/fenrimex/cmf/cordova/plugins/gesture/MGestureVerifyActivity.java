/*
 * Loads the pattern stored for the given name, then compares each pattern the lock view reports
 * against it and closes with a result code the caller can tell apart. The wrong-try count lives
 * only in this instance, so a new screen starts again from zero. The two text links end the screen
 * without any pattern check.
 */
package com.fenrimex.cmf.cordova.plugins.gesture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrimex.cmf.cordova.plugins.gesture.widget.GestureLockView;
import com.fenrimex.cmf.plugins.RES;

/**
 * Checks a drawn pattern against the one stored for the "name" extra in the "GesturePassword"
 * preferences, under the "head" extra. Results as MGesture reads them: RESULT_OK for the stored
 * pattern, RESULT_CANCELED on back, 2 for "forgot gesture", 3 for "use another account", 4 after
 * five wrong patterns, 1 with the "msg" extra when no pattern is stored.
 */
public class MGestureVerifyActivity extends Activity implements GestureLockView.OnPatternListener,
        View.OnClickListener {

    private static final int MAX_TRIES = 5;

    /**
     * Read once in onCreate; holds the digit string that GestureLockView produces, and is never
     * empty once the layout has been set up.
     */
    private String stored;
    private int wrongTries = 0;
    private TextView tip;
    private GestureLockView lockView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("name");
        stored = getSharedPreferences("GesturePassword", MODE_PRIVATE).getString(name, null);
        // A missing key and an empty string both count as no pattern; returning right after finish
        // keeps the layout and listeners from being built for a screen that is already closing.
        if (stored == null || stored.equals("")) {
            setResult(1, new Intent().putExtra("msg", "no gesture for " + name));
            finish();
            return;
        }
        setContentView(RES.layout("gesture_activity_verify"));
        ((TextView) findViewById(RES.id("text_phone_number"))).setText(getIntent().getStringExtra("head"));
        tip = (TextView) findViewById(RES.id("text_tip"));

        lockView = new GestureLockView(this);
        lockView.setOnPatternListener(this);
        ((ViewGroup) findViewById(RES.id("gesture_container"))).addView(lockView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        findViewById(RES.id("text_forget_gesture")).setOnClickListener(this);
        findViewById(RES.id("text_other_account")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two text links are registered here, so any view other than the forget link
        // means the other-account choice.
        setResult(v.getId() == RES.id("text_forget_gesture") ? 2 : 3);
        finish();
    }

    @Override
    public void onPatternDone(String pattern) {
        if (pattern.equals(stored)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        lockView.showWrong();
        wrongTries++;
        // The limit is checked after the count goes up, so the fifth wrong pattern closes the
        // screen with result 4 instead of showing a tip.
        if (wrongTries >= MAX_TRIES) {
            setResult(4);
            finish();
            return;
        }
        // The string resource takes the remaining tries as its argument; after two wrong patterns
        // it gets 5 - 2 = 3.
        tip.setText(getString(RES.string("gesture_wrong_pattern"), MAX_TRIES - wrongTries));
        tip.startAnimation(AnimationUtils.loadAnimation(this, RES.anim("gesture_shake")));
    }
}
