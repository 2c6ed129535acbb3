/*
 * Offers the AIR side one function, AirCommand, in a freshly built map; dispose releases nothing,
 * since MyExtension clears its static context itself.
 */
package com.zalvolio.firebase.fcm;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class MyExtensionContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("AirCommand", new AirCommand());
        return functions;
    }

    @Override
    public void dispose() {
    }
}
