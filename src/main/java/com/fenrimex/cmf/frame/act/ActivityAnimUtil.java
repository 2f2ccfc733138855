/*
 * Maps an animation code to a pair of transition resources, looked up by name through RES.anim,
 * and applies it with overridePendingTransition, which Android expects right after startActivity
 * or finish. setAnimEnter and setAnimExit share the same codes and differ only in direction: enter
 * slides left or up, exit slides right or down.
 */
package com.fenrimex.cmf.frame.act;

import android.app.Activity;

import com.fenrimex.cmf.plugins.RES;

/**
 * 　　* 列表Activity动画执行公共类
 */
public class ActivityAnimUtil {
    /**
     * 无动画
     */
    public static final int NULL = -1;
    /**
     * 默认动画
     */
    public static final int DEFAULT = 0;
    /**
     * 渐现渐隐
     */
    public static final int FADE = 1;
    /**
     * 缩放
     */
    public static final int SCALE = 2;
    /**
     * 横向平移
     */
    public static final int SLIDE_HORIZONTAL = 3;
    /**
     * 垂直平移
     */
    public static final int SLIDE_VERTICAL = 4;

    /**
     * Behaves like NULL in both methods, so no animation plays.
     */
    public static final int SEARCH = 11;

    public static void setAnimEnter(Activity act, int ANIM) {
        // DEFAULT and FADE both fade, while SEARCH and NULL pass 0, 0 to turn animation off. Any
        // other code, for example 7, matches no case, so the pending transition is left as it is.
        switch (ANIM) {
            case DEFAULT:
            case FADE:
                act.overridePendingTransition(RES.anim("cayte_fade_in"), RES.anim("cayte_fade_out"));
                break;
            case SCALE:
                act.overridePendingTransition(RES.anim("cayte_scale_in"), RES.anim("cayte_scale_out"));
                break;
            case SLIDE_HORIZONTAL:
                act.overridePendingTransition(RES.anim("cayte_slide_left_in"), RES.anim("cayte_slide_left_out"));
                break;
            case SLIDE_VERTICAL:
                act.overridePendingTransition(RES.anim("cayte_slide_up_in"), RES.anim("cayte_slide_up_out"));
                break;
            case SEARCH:
            case NULL:
                act.overridePendingTransition(0, 0);
                break;
        }
    }

    public static void setAnimExit(Activity act, int ANIM) {
        // Uses the same codes as setAnimEnter, but the horizontal and vertical pairs run the
        // opposite way for leaving.
        switch (ANIM) {
            case DEFAULT:
            case FADE:
                act.overridePendingTransition(RES.anim("cayte_fade_in"), RES.anim("cayte_fade_out"));
                break;
            case SCALE:
                act.overridePendingTransition(RES.anim("cayte_scale_in"), RES.anim("cayte_scale_out"));
                break;
            case SLIDE_HORIZONTAL:
                act.overridePendingTransition(RES.anim("cayte_slide_right_in"), RES.anim("cayte_slide_right_out"));
                break;
            case SLIDE_VERTICAL:
                act.overridePendingTransition(RES.anim("cayte_slide_down_in"), RES.anim("cayte_slide_down_out"));
                break;
            case SEARCH:
            case NULL:
                act.overridePendingTransition(0, 0);
                break;
        }
    }
}
