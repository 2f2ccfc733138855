package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the outside share SDK's entry point (no registry serves it): the members
 * LibShareSDK calls. The stand-in shares through Android's own sharing, so it has no platform
 * keys to load and no connection of its own to time out.
 */
public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void setConnTimeout(int millis) {
    }

    public static void setReadTimeout(int millis) {
    }
}
