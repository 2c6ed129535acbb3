/*
 * Exposes one function, PurchaseFunction, to the AIR side; getFunctions builds a new map and a new
 * function instance on each call, and dispose has nothing to release.
 */
package com.android.inappbilling;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.android.inappbilling.functions.PurchaseFunction;

import java.util.HashMap;
import java.util.Map;

public class PurchaseContext extends FREContext
{
    @Override
    public Map<String, FREFunction> getFunctions()
    {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("PurchaseFunction", new PurchaseFunction());
        return functions;
    }

    @Override
    public void dispose()
    {
    }
}
