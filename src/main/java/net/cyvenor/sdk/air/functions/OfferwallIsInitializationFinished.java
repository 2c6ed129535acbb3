/*
 * Returns the value of Factory.isInitializationFinished to ActionScript, wrapped as an FREObject.
 * If wrapping fails, the error is logged and null is returned, so the caller gets null instead of
 * a status.
 */
package net.cyvenor.sdk.air.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import net.cyvenor.sdk.Factory;
import net.cyvenor.sdk.air.OfferwallAIRWrapper;

public class OfferwallIsInitializationFinished implements FREFunction {
    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        Log.d(OfferwallAIRWrapper.LOG_TAG, "call OfferwallIsInitializationFinished");
        FREObject freObject = null;
        try {
            freObject = FREObject.newObject(Factory.isInitializationFinished());
        } catch (Exception e) {
            Log.d(OfferwallAIRWrapper.LOG_TAG, "Failed to get a return value to OfferwallIsInitializationFinished" + e.getMessage());
            e.printStackTrace();
        }

        return freObject;
    }

}
