/*
 * The extension that the AIR runtime loads. It keeps the one live context so that the command
 * handler and the messaging service can dispatch events to the AIR side.
 */
package com.zalvolio.firebase.fcm;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {

    /** The live context, or null while the AIR side has none. */
    public static FREContext AS3_CONTEXT = null;

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        AS3_CONTEXT = new MyExtensionContext();
        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        AS3_CONTEXT = null;
    }

    public static void toDispatch(String code, String level) {
        if (AS3_CONTEXT != null) {
            AS3_CONTEXT.dispatchStatusEventAsync(code, level);
        }
    }
}
