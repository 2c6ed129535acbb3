/*
 * Forwards the ActionScript call straight to Factory.runInstallReport without reading any
 * arguments or the context, and returns null, so no result reaches the caller.
 */
package net.cyvenor.sdk.air.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import net.cyvenor.sdk.Factory;
import net.cyvenor.sdk.air.OfferwallAIRWrapper;

public class OfferwallRunInstallReport implements FREFunction {
    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        Log.d(OfferwallAIRWrapper.LOG_TAG, "call OfferwallRunInstallReport");
        Factory.runInstallReport();
        return null;
    }

}
