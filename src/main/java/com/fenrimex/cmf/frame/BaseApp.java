/*
 * Base Application that, on creation, publishes itself in a static field, routes uncaught
 * exceptions to a subclass hook, then sets up FileUtils and Plugins before calling the subclass's
 * _onCreate. The directory names are registered with FileUtils.putDir before FileUtils.init, and
 * Plugins is then given paths that FileUtils returns, so _onCreate runs with both already set up.
 */
package com.fenrimex.cmf.frame;

import android.app.Application;

import com.fenrimex.cmf.frame.file.FileUtils;
import com.fenrimex.cmf.plugins.Plugins;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 基础Application
 * 用于初始化一些工具类
 */
public abstract class BaseApp extends Application {
    /**
     * Null until onCreate runs; getInstance returns this field.
     */
    public static Application appliction = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appliction = this;
        // Uncaught exceptions are handed to the subclass, then to the handler that was there before.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                StringWriter error = new StringWriter();
                ex.printStackTrace(new PrintWriter(error));
                // The subclass receives the full stack trace as text before the earlier handler
                // sees the exception.
                _onUncaughtException(error.toString());
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
        FileUtils.putDir("log", "log" + File.separator);//生成日志目录
        FileUtils.putDir("temp", "temp" + File.separator);//生成临时文件目录
        FileUtils.putDir("cache", "cache" + File.separator); //生成缓存目录
        FileUtils.putDir("doc", "doc" + File.separator);//生成文档目录
        FileUtils.putDir("image", "cache" + File.separator + "image" + File.separator); //生成缓存图片目录
        FileUtils.init(this); //初始化文件工具类
        Plugins.init(this, FileUtils.getAppPath()); //初始化插件工具 ，用于获取资源
        Plugins.initPath(FileUtils.getRootPath(), FileUtils.getPath("cache"), FileUtils.getPath("image"), FileUtils.getPath("doc"));
        // Runs last, after every setup step above.
        _onCreate();
    }

    protected abstract void _onUncaughtException(String error);

    protected abstract void _onCreate();

    public static Application getInstance() {
        return appliction;
    }
}
