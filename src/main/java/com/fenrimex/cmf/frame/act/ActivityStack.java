/*
 * Keeps a process-wide stack of activities, created on the first call to instance(), which callers
 * push on start and pop to finish screens. Pop methods finish the activity and apply an exit
 * animation, and pushActivity can first finish entries according to its flag. Activities are
 * matched by simple class name, ignoring case in Contains and equalsActivity, so two classes with
 * the same simple name in different packages count as the same.
 */
package com.fenrimex.cmf.frame.act;

import android.app.Activity;

import com.fenrimex.cmf.libraries.LogUtils;

import java.util.Stack;

/**
 * activity管理栈
 */
public class ActivityStack {
    private final static String TAG = ActivityStack.class.getCanonicalName();
    private static ActivityStack instance = null;
    /**
     * Static, but assigned in the private constructor, so it exists once instance() has run.
     */
    private static Stack<Activity> activityStack = null;

    private ActivityStack() {
        activityStack = new Stack<Activity>();
    }

    public static ActivityStack instance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }


    /**
     * 弹出并关闭栈顶Activity
     */
    public void popActivity() {
        popActivity(ActivityAnimUtil.DEFAULT);
    }

    /**
     * 若传入的Activity位于栈顶，则弹出并关闭它
     */
    public void popActivity(Activity act) {
        popActivity(act, ActivityAnimUtil.DEFAULT);
    }

    /**
     * 弹出并关闭栈顶Activity
     */
    public void popActivity(int ANIM) {
        // Stack.pop throws EmptyStackException on an empty stack, so the callers here check the
        // size or currentActivity first.
        Activity activity = activityStack.pop();
        LogUtils.d(TAG, "pop activity-->" + activity.getClass().getSimpleName());
        if (activity != null) {
            // finish comes before setAnimExit so that the exit transition overrides the finish
            // animation.
            activity.finish();
            ActivityAnimUtil.setAnimExit(activity, ANIM);
        }
    }

    /**
     * 若传入的Activity位于栈顶，则弹出并关闭它
     */
    public void popActivity(Activity act, int ANIM) {
        LogUtils.d(TAG, "pop activity-->" + act.getClass().getSimpleName());
        // Only the top entry is removed: if act is not on top by simple name, nothing is finished
        // or popped.
        if (act != null && equalsActivity(act, currentActivity())) {
            act.finish();
            ActivityAnimUtil.setAnimExit(act, ANIM);
            activityStack.pop();
        }
    }

    /**
     * 关闭到某个Activity
     *
     */
    public void popToActivity(Class<?> cls) {
        Activity c_act;
        while (true) {
            c_act = currentActivity();
            // If cls is never on the stack, the loop pops every activity and stops when the stack
            // is empty. With stack A,B,C and cls B, C is finished and A,B remain.
            if (c_act == null || c_act.getClass().equals(cls)) {
                break;
            }
            popActivity();
        }

    }

    /**
     * 获取当前Activity的名字
     */
    public String currentActivityName() {
        if (activityStack.isEmpty()) return "";
        Activity activity = activityStack.lastElement();
        return activity.getClass().getSimpleName();
    }

    public Activity currentActivity() {
        // The top of the stack is its last element.
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /**
     * flag 1 finishes the same-named entry and everything above it, then pushes act. flag 2 pops
     * until one entry remains; with 4 entries, 3 are finished, with one or none, nothing. Any
     * other flag only pushes.
     */
    public void pushActivity(Activity act, int flag) {
        String actName = act.getClass().getSimpleName();
        LogUtils.d(TAG, "push activity-->" + actName);
        switch (flag) {
            case 1: //关闭栈中同名Activity及其之上的所有Activity
                if (Contains(actName)) {
                    while (true) {
                        // Pops and finishes from the top down to and including the first entry
                        // named actName. With stack A,B,C and act named B, C and B are finished
                        // and A remains before act is pushed.
                        Activity activity = activityStack.pop();
                        String name = activity.getClass().getSimpleName();
                        activity.finish();
                        if (!actName.equals(name)) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }
                break;
            case 2: //关闭到只剩栈底的Activity
                while (activityStack.size() > 1) {
                    Activity activity = activityStack.pop();
                    activity.finish();
                }
                break;
        }
        activityStack.add(act);
    }

    /**
     * 关闭所有的acitivty
     */
    public void popAllActivity() {
        LogUtils.d(TAG, "---pop all activity---");
        // Loops on currentActivity so that pop is never called on an empty stack.
        while (currentActivity() != null) {
            popActivity();
        }
    }

    /**
     * 关闭到最新的acitivty
     */
    public void popToTop() {
        LogUtils.d(TAG, "---pop to top activity---");
        // Leaves only the bottom entry: with A,B,C, C and then B are finished and A stays.
        while (activityStack.size() > 1) {
            popActivity();
        }
    }

    /**
     * 是否包含Activity
     */
    public boolean Contains(Activity act) {
        String actName = act.getClass().getSimpleName();
        return Contains(actName);
    }

    /**
     * 是否包含Activity
     */
    public boolean Contains(String actName) {
        boolean flag = false;
        for (Activity l_act : activityStack) {
            if (actName.equalsIgnoreCase(l_act.getClass().getSimpleName())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 判断两个Activity是否是类似
     */
    public boolean equalsActivity(Activity a1, Activity a2) {
        return (a1 == null || a2 == null) ? false : a1.getClass().getSimpleName().equalsIgnoreCase(a2.getClass().getSimpleName());
    }

    public boolean equalsActivity(Activity a1, String a2) {
        return (a1 == null) ? false : a1.getClass().getSimpleName().equalsIgnoreCase(a2);
    }

    public <T> T getActivityByName(String activity) {
        if (equalsActivity(instance().currentActivity(), activity)) {
            // Unchecked cast: the caller's type T must match the top activity's class, or a
            // ClassCastException occurs where the result is used.
            return (T) instance().currentActivity();
        } else {
            return null;
        }
    }
}
