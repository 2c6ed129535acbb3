/*
 * Opens the offerwall from ActionScript. It reads an end-user ID and a scenario string and passes
 * them, with the current activity, to Factory.launchOfferWall. Argument errors are logged but do
 * not stop the launch.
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

public class OfferwallLaunchOfferwall implements FREFunction {
    /**
     * Argument positions: 0 is the end-user ID and 1 the scenario.
     */
    private static final int IDX_END_USER_ID = 0;
    private static final int IDX_SCENARIO = 1;

    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        Log.d(OfferwallAIRWrapper.LOG_TAG, "call OfferwallLaunchOfferwall");

        String endUserId = "";
        // If reading the first argument throws, the scenario is never read, so Factory gets two
        // empty strings. If only the second read fails, Factory gets the real user ID with an
        // empty scenario.
        String scenario = "";
        try {
            endUserId = args[IDX_END_USER_ID].getAsString();
            scenario = args[IDX_SCENARIO].getAsString();
        } catch (IllegalStateException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "IllegalStateException : Error when calling OfferwallLaunchOfferwall " + e.getMessage());
            e.printStackTrace();
        } catch (FRETypeMismatchException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "FRETypeMismatchException : Error when calling OfferwallLaunchOfferwall " + e.getMessage());
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "FREInvalidObjectException : Error when calling OfferwallLaunchOfferwall " + e.getMessage());
            e.printStackTrace();
        } catch (FREWrongThreadException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "FREWrongThreadException : Error when calling OfferwallLaunchOfferwall " + e.getMessage());
            e.printStackTrace();
        }

        Factory.launchOfferWall(context.getActivity(), endUserId, scenario);

        return null;
    }

}
