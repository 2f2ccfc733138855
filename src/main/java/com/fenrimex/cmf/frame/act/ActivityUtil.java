/*
 * Starts activities and an APK install screen. Each toActivity overload fills in defaults (an
 * empty Bundle, the DEFAULT animation and FLAG_ACTIVITY_NEW_TASK) and funnels into
 * toActivity(Activity, Intent, int), which starts the intent and then applies the enter animation.
 * The toActivityForResult overloads follow the same path through startActivityForResult.
 */
package com.fenrimex.cmf.frame.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class ActivityUtil {

    public static void showSetupIntent(Context mCon, String path) {
        Intent intent = new Intent();
        // NEW_TASK lets mCon be a Context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // ACTION_VIEW on the file with the APK MIME type hands it to the package installer.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        mCon.startActivity(intent);
    }

    public static void toActivity(Activity from, Class<?> to) {
        toActivity(from, to, new Bundle());
    }

    public static void toActivity(Activity from, Class<?> to, int ANIM) {
        toActivity(from, to, new Bundle(), ANIM);
    }

    public static void toActivity(Activity from, Class<?> to, Bundle bundle) {
        toActivity(from, to, bundle, ActivityAnimUtil.DEFAULT);
    }

    public static void toActivity(Activity from, Class<?> to, Bundle bundle, int ANIM) {
        // The varargs overload is given only NEW_TASK here; a caller passing its own flags gets
        // only those, not NEW_TASK as well.
        toActivity(from, to, bundle, ANIM, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void toActivity(Activity from, Class<?> to, Bundle bundle, int ANIM, int... flags) {
        Intent intent = new Intent(from, to);
        // A null flags array or a null bundle is skipped, and an empty array adds no flags.
        if (flags != null) {
            for (int i = 0; i < flags.length; i++) {
                intent.addFlags(flags[i]);
            }
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        toActivity(from, intent, ANIM);
    }

    public static void toActivity(Activity from, Intent intent, int ANIM) {
        from.startActivity(intent);
        // Must follow startActivity for the override to apply to this transition.
        ActivityAnimUtil.setAnimEnter(from, ANIM);
    }

    public static void toActivityForResult(Activity from, Class<?> to, int requestCode) {
        toActivityForResult(from, to, new Bundle(), ActivityAnimUtil.DEFAULT, requestCode);
    }

    public static void toActivityForResult(Activity from, Class<?> to, Bundle bundle, int requestCode) {
        toActivityForResult(from, to, bundle, ActivityAnimUtil.DEFAULT, requestCode);
    }

    public static void toActivityForResult(Activity from, Class<?> to, Bundle bundle, int ANIM, int requestCode) {
        Intent intent = new Intent(from, to);
        // No FLAG_ACTIVITY_NEW_TASK on the result path: a target started in a new task would
        // answer RESULT_CANCELED at once.
        intent.putExtras(bundle);
        toActivityForResult(from, intent, ANIM, requestCode);
    }

    public static void toActivityForResult(Activity from, Intent intent, int ANIM, int requestCode) {
        from.startActivityForResult(intent, requestCode);
        ActivityAnimUtil.setAnimEnter(from, ANIM);
    }
}
