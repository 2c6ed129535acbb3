/*
 * Reports an action to the offerwall SDK for the application ID given as the first argument,
 * passing it with the current activity to Factory.sendAction. Unlike the launch and initialize
 * functions, it returns early when reading the argument fails, so no action is sent with an empty
 * ID.
 */
package net.cyvenor.sdk.air.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import net.cyvenor.sdk.Factory;
import net.cyvenor.sdk.air.OfferwallAIRWrapper;

public class OfferwallSendAction implements FREFunction {
    private static final int IDX_APPLICATION_ID = 0;

    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        Log.d(OfferwallAIRWrapper.LOG_TAG, "call OfferwallSendAction");
        // Factory only ever sees a value read from the arguments, because every catch below
        // returns first.
        String applicationId = "";
        try {
            applicationId = args[IDX_APPLICATION_ID].getAsString();
        } catch (IllegalStateException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "IllegalStateException : Error when calling OfferwallSendAction " + e.getMessage());
            e.printStackTrace();
            // Each failure ends the call with null, the same value a successful send returns, so
            // ActionScript cannot tell the two apart by the result.
            return null;
        } catch (FRETypeMismatchException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "FRETypeMismatchException : Error when calling OfferwallSendAction " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (FREInvalidObjectException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "FREInvalidObjectException : Error when calling OfferwallSendAction " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (FREWrongThreadException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "FREWrongThreadException : Error when calling OfferwallSendAction " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        Factory.sendAction(context.getActivity(), applicationId);

        return null;
    }

}
