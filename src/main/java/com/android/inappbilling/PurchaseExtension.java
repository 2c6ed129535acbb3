/*
 * Adobe AIR native extension entry point that hands out one shared PurchaseContext, created on
 * first request, and relays status events through it. Events raised before any context exists are
 * dropped.
 */
package com.android.inappbilling;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class PurchaseExtension implements FREExtension
{
    static final String TAG = "PurchaseExtension";
    public static FREContext context = null;

    @Override
    public FREContext createContext(String extId)
    {
        if( context == null )
        {
            context = new PurchaseContext();
        }
        
        Log.i(TAG, "create instance.");

        return context;
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public void initialize()
    {
    }
    
    /**
     * SupportActivity calls this with its joined result string as the event name and "100" as the
     * level.
     */
    public static void RequestEvent(String eventName, String data)
    {
        if( context != null )
        {
            context.dispatchStatusEventAsync(eventName, data);
        }
    }
}
