package com.fenrimex.planbook;

import com.fenrimex.cmf.frame.BaseApp;
import com.fenrimex.cmf.frame.file.FileUtils;
import com.fenrimex.cmf.libraries.LogUtils;
import com.fenrimex.cmf.plugins.Plugins;
import com.fenrimex.cmf.plugins.RES;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's Application: sets the running environment and keeps a log of uncaught exceptions.
 */
public class PlanbookApp extends BaseApp {

    private static final String TAG = "PlanbookApp";

    @Override
    protected void _onCreate() {
        Plugins.initEnvironment(getString(RES.string("environment")));
    }

    /**
     * Writes the error into the log directory, one file per crash.
     */
    @Override
    protected void _onUncaughtException(String error) {
        File log = new File(FileUtils.getPath("log"), "crash_" + System.currentTimeMillis() + ".log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write(error);
        } catch (IOException e) {
            LogUtils.log(TAG, "crash log Exception : " + e.getMessage(), e);
        }
    }
}
