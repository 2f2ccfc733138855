package com.fenrimex.cmf.frame.task;

import android.os.AsyncTask;

/**
 * 通用后台任务
 * A background task taking parameters of type T; a BaseUIActivity's helper runs and cancels it.
 */
public abstract class GenericTask<T> extends AsyncTask<T, Object, Object> {
}
