package com.fenrimex.cmf.frame.ui;

import android.app.Activity;

import com.fenrimex.cmf.frame.task.TaskHelper;

/**
 * 基础界面
 * The app's screens extend it; its helper runs their background tasks (see ListAdapter).
 */
public abstract class BaseUIActivity extends Activity {
    public TaskHelper helper = new TaskHelper();
}
