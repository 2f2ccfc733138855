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
 * Sets the gesture pattern of the name in the "name" extra: once the same pattern was drawn twice,
 * it is stored under that name in the "GesturePassword" preferences that MGesture reads, and the
 * screen closes with RESULT_OK. A second pattern that differs starts over. Cancel closes it with
 * RESULT_CANCELED; a pattern that can't be stored closes it with result 1 and the "msg" extra.
 */
public class MGestureEditActivity extends Activity implements GestureLockView.OnPatternListener {

    private String name;
    // 第一次绘制的图案, null until drawn
    private String firstPattern;
    private TextView tip;
    private GestureLockView indicator;
    private GestureLockView lockView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RES.layout("gesture_activity_edit"));
        name = getIntent().getStringExtra("name");
        tip = (TextView) findViewById(RES.id("text_tip"));

        indicator = new GestureLockView(this);
        indicator.setEnabled(false);
        ((ViewGroup) findViewById(RES.id("lock_indicator"))).addView(indicator);
        lockView = new GestureLockView(this);
        lockView.setOnPatternListener(this);
        ((ViewGroup) findViewById(RES.id("gesture_container"))).addView(lockView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        findViewById(RES.id("text_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onPatternDone(String pattern) {
        if (firstPattern == null) {
            firstPattern = pattern;
            indicator.show(pattern);
            lockView.clear();
            tip.setText(RES.string("gesture_set_pattern_again"));
        } else if (firstPattern.equals(pattern)) {
            if (getSharedPreferences("GesturePassword", MODE_PRIVATE).edit().putString(name, pattern).commit()) {
                setResult(RESULT_OK);
            } else {
                setResult(1, new Intent().putExtra("msg", "gesture not saved"));
            }
            finish();
        } else {
            firstPattern = null;
            indicator.clear();
            lockView.showWrong();
            tip.setText(RES.string("gesture_set_pattern_org"));
            tip.startAnimation(AnimationUtils.loadAnimation(this, RES.anim("gesture_shake")));
        }
    }
}
