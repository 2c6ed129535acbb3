/*
 * Stand-in for the extension registry, a separate dependency that registers extensions by key (a
 * licence check): it traces to the Android log, no demo extension is present, and no extension is
 * registered.
 */
package com.zalvolio.dependency.overrideAir;

import android.util.Log;

public class MyExtension {

    public static void toTrace(String aneName, String className, String msg) {
        Log.d(aneName, className + "|||" + msg);
    }

    public static boolean hasAnyDemoAne() {
        return false;
    }

    public static boolean isAneRegistered(String aneName) {
        return false;
    }
}
