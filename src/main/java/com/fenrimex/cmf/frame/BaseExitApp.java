/*
 * Shutdown helper whose subclasses supply the _close and _kill hooks. closeApp runs _close and
 * then finishes every activity on the ActivityStack. killApp runs _kill and then kills background
 * processes or the process itself, and closeService stops a service by class.
 */
package com.fenrimex.cmf.frame;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.fenrimex.cmf.frame.act.ActivityStack;
import com.fenrimex.cmf.frame.utils.AppUtils;

/**
 * 基础退出App类
 */
public abstract class BaseExitApp {

    /**
     * 关闭所有界面
     */
    public void closeApp() {
        _close();
        ActivityStack.instance().popAllActivity();
    }

    protected abstract void _close();

    public void killApp(Context mCon) {
        killApp(mCon, false);
    }

    public void killApp(Context mCon, boolean isKillClear) {
        _kill();
        // When hasFroyo is true, the own process ends only if isKillClear is set; otherwise it
        // always ends.
        if (AppUtils.hasFroyo()) {
            ActivityManager am = (ActivityManager) mCon.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(mCon.getPackageName());
            if (isKillClear) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    protected abstract void _kill();

    public <T> void closeService(Context mCon, Class<T> classIntent) {
        if (classIntent == null) {
            // A null class stops nothing.
            return;
        }

        Intent intent = new Intent(mCon, classIntent);
        mCon.stopService(intent);
    }
}
