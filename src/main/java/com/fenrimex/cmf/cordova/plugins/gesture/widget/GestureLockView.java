package com.fenrimex.cmf.cordova.plugins.gesture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.fenrimex.cmf.cordova.plugins.gesture.common.Constants;
import com.fenrimex.cmf.plugins.RES;

/**
 * Nine points in a square 3x3 grid that a finger joins into a pattern: the numbers (1 to 9, row by
 * row) of the points it touched, in that order. Each point is in one of the states of Constants,
 * drawn with gesture_node_normal, gesture_node_pressed or gesture_node_wrong. A disabled view takes
 * no touches and only shows a pattern (the edit screen's lock indicator).
 */
public class GestureLockView extends View {

    public interface OnPatternListener {
        void onPatternDone(String pattern);
    }

    private final int[] states = new int[9];
    private final StringBuilder pattern = new StringBuilder();
    private final Drawable normal, pressed, wrong;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 手指位置, fingerX < 0 when no finger is down
    private float fingerX = -1, fingerY;
    private OnPatternListener listener;

    public GestureLockView(Context context) {
        super(context);
        normal = context.getDrawable(RES.drawable("gesture_node_normal"));
        pressed = context.getDrawable(RES.drawable("gesture_node_pressed"));
        wrong = context.getDrawable(RES.drawable("gesture_node_wrong"));
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** Shows the given pattern as selected points. */
    public void show(String shown) {
        clear();
        for (int i = 0; i < shown.length(); i++) {
            select(shown.charAt(i) - '1');
        }
        invalidate();
    }

    /** Turns the drawn points into wrong ones; they stay until the next touch. */
    public void showWrong() {
        for (int i = 0; i < 9; i++) {
            if (states[i] == Constants.POINT_STATE_SELECTED) {
                states[i] = Constants.POINT_STATE_WRONG;
            }
        }
        invalidate();
    }

    public void clear() {
        pattern.setLength(0);
        for (int i = 0; i < 9; i++) {
            states[i] = Constants.POINT_STATE_NORMAL;
        }
        invalidate();
    }

    private void select(int i) {
        states[i] = Constants.POINT_STATE_SELECTED;
        pattern.append(i + 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int side = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(side, side);
    }

    private float centerX(int i) {
        return (i % 3 + 0.5f) * getWidth() / 3;
    }

    private float centerY(int i) {
        return (i / 3 + 0.5f) * getWidth() / 3;
    }

    private float radius() {
        return getWidth() / 10f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            clear();
            // fall through: the first touch may already be on a point
        case MotionEvent.ACTION_MOVE:
            for (int i = 0; i < 9; i++) {
                if (states[i] == Constants.POINT_STATE_NORMAL
                        && Math.hypot(x - centerX(i), y - centerY(i)) <= radius()) {
                    select(i);
                }
            }
            fingerX = x;
            fingerY = y;
            break;
        case MotionEvent.ACTION_UP:
            fingerX = -1;
            if (pattern.length() > 0 && listener != null) {
                listener.onPatternDone(pattern.toString());
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            fingerX = -1;
            clear();
            break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean isWrong = pattern.length() > 0 && states[pattern.charAt(0) - '1'] == Constants.POINT_STATE_WRONG;
        linePaint.setColor(isWrong ? Color.RED : Color.BLUE);
        linePaint.setStrokeWidth(radius() / 4);
        for (int n = 1; n <= pattern.length(); n++) {
            int from = pattern.charAt(n - 1) - '1';
            if (n < pattern.length()) {
                int to = pattern.charAt(n) - '1';
                canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
            } else if (fingerX >= 0) {
                canvas.drawLine(centerX(from), centerY(from), fingerX, fingerY, linePaint);
            }
        }
        int r = (int) radius();
        for (int i = 0; i < 9; i++) {
            Drawable node = states[i] == Constants.POINT_STATE_WRONG ? wrong
                    : states[i] == Constants.POINT_STATE_SELECTED ? pressed : normal;
            node.setBounds((int) centerX(i) - r, (int) centerY(i) - r, (int) centerX(i) + r, (int) centerY(i) + r);
            node.draw(canvas);
        }
    }
}
