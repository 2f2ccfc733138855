package com.fenrimex.cmf.frame.file;

import android.content.Context;

import com.fenrimex.cmf.plugins.Plugins;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件工具类
 * The app's directories: a root on external storage when mounted (else in the app's data), and
 * the directories registered with putDir under it. Every path is absolute, ends with a separator
 * and is created when asked for.
 */
public class FileUtils {

    private static final Map<String, String> dirs = new HashMap<String, String>();
    private static String appPath = null;
    private static String rootPath = null;

    /**
     * Registers a directory by key, relative to the root.
     */
    public static void putDir(String key, String relativePath) {
        dirs.put(key, relativePath);
    }

    public static void init(Context context) {
        appPath = withSeparator(context.getFilesDir().getParentFile());
        File external = Plugins.isSdcardExist() ? context.getExternalFilesDir(null) : null;
        rootPath = withSeparator(external != null ? external : context.getFilesDir());
    }

    public static String getAppPath() {
        return appPath;
    }

    public static String getRootPath() {
        return checkDir(rootPath);
    }

    /**
     * The registered directory of that key under the root, or null for an unknown key.
     */
    public static String getPath(String key) {
        String relativePath = dirs.get(key);
        if (relativePath == null) {
            return null;
        }
        return checkDir(withSeparator(new File(rootPath, relativePath)));
    }

    private static String withSeparator(File dir) {
        return dir.getAbsolutePath() + File.separator;
    }

    private static String checkDir(String path) {
        new File(path).mkdirs();
        return path;
    }
}
