/*
 * Bridges the ActionScript initialize call to the offerwall SDK. It reads an application ID, a
 * receiver flag and a mode from the arguments and passes them, with the current activity, to
 * Factory.initialize. When the flag is set, it supplies a receiver whose callbacks turn each offer
 * into a JSON string and forward it to ActionScript as a status event, so offer results arrive
 * asynchronously rather than as a return value.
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
import net.cyvenor.sdk.Offer;
import net.cyvenor.sdk.Receiver;
import net.cyvenor.sdk.air.OfferwallAIRWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferwallInitialize implements FREFunction {
    /**
     * Argument positions: 0 is the application ID string, 1 the receiver flag, and 2 the mode
     * integer.
     */
    private static final int IDX_APPLICATION_ID = 0;
    private static final int IDX_USE_RECEIVER = 1;
    private static final int IDX_MODE = 2;

    /**
     * Event codes ActionScript listens for; the event level carries the offer JSON.
     */
    private static final String EVENT_RECEIVER_RETRIEVE = "receiverRetrieve";
    private static final String EVENT_RECEIVER_FINALIZE_ON_ERROR = "receiverFinalizeOnError";

    private static String toJSONString(Offer offer) {
        if (offer == null) {
            // A null offer yields an empty payload rather than "{}".
            return "";
        }
        JSONObject offerJSon = new JSONObject();
        try {
            offerJSon.put("appId", offer.getAppId());
            offerJSon.put("campaignId", offer.getCampaignId());
            offerJSon.put("packageName", offer.getPackageName());
            offerJSon.put("scenario", offer.getScenario());
            offerJSon.put("appName", offer.getAppName());
            offerJSon.put("rewardForUser", offer.getRewardForUser());
            offerJSon.put("rewardForMedia", offer.getRewardForMedia());
            offerJSon.put("status", offer.getStatus());
        } catch (JSONException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "Failed to convert offer to a JSON String");
        }
        return offerJSon.toString();
    }

    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        Log.d(OfferwallAIRWrapper.LOG_TAG, "call OfferwallInitialize");

        String applicationId = "";
        boolean useReceiver = false;
        // Errors are only logged, so Factory gets these defaults for every argument at or after
        // the first one that fails. For example, if the first argument is not a string, the flag
        // and mode are never read and stay false and 0.
        int mode = 0;
        try {
            applicationId = args[IDX_APPLICATION_ID].getAsString();
            useReceiver = args[IDX_USE_RECEIVER].getAsBool();
            mode = args[IDX_MODE].getAsInt();
        } catch (IllegalStateException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "IllegalStateException : Error when calling OfferwallInitialize " + e.getMessage());
            e.printStackTrace();
        } catch (FRETypeMismatchException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "FRETypeMismatchException : Error when calling OfferwallInitialize " + e.getMessage());
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "FREInvalidObjectException : Error when calling OfferwallInitialize " + e.getMessage());
            e.printStackTrace();
        } catch (FREWrongThreadException e) {
            Log.e(OfferwallAIRWrapper.LOG_TAG, "FREWrongThreadException : Error when calling OfferwallInitialize " + e.getMessage());
            e.printStackTrace();
        }

        Receiver receiver = null;
        if (useReceiver) {
            receiver = new Receiver() {

                @Override
                public boolean retrieve(int offerId, Offer offer) {
                    Log.d(OfferwallAIRWrapper.LOG_TAG, "Offerwall receiver called retrieve for " + offerId);
                    // Uses the context captured from this call, so events go to the context that
                    // ran initialize even if a newer one is created later.
                    context.dispatchStatusEventAsync(EVENT_RECEIVER_RETRIEVE, toJSONString(offer));
                    return true;
                }

                @Override
                public boolean finalizeOnError(Offer offer) {
                    Log.d(OfferwallAIRWrapper.LOG_TAG, "Offerwall receiver called finalizeOnError");
                    context.dispatchStatusEventAsync(EVENT_RECEIVER_FINALIZE_ON_ERROR, toJSONString(offer));
                    return true;
                }
            };
        }

        // With a null receiver, no events are dispatched for offers.
        Factory.initialize(context.getActivity(), receiver, applicationId, mode);

        return null;
    }

}
