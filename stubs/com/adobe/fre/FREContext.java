/*
 * Stand-in for the AIR runtime's Java API: an extension context. The host that plays the runtime
 * gives it the app's activity and takes its status events.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** The AIR runtime's side of a context. */
    public interface Host {
        Activity getActivity();

        void statusEvent(String code, String level);
    }

    public static Host host;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return host.getActivity();
    }

    public void dispatchStatusEventAsync(String code, String level) {
        host.statusEvent(code, level);
    }
}
