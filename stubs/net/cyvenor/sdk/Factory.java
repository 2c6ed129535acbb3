/*
 * Stand-in for the offer wall SDK's entry point (an ad network's SDK that no registry serves; the
 * offer wall screen and the ad network's server are not rebuilt): it keeps the receiver, starts an
 * intent for the offer wall screen, records achieved actions and reports each of them once.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Factory {

    public static final String ACTION_OFFER_WALL = "net.cyvenor.sdk.OFFER_WALL";

    private static Receiver receiver;
    private static boolean initialized;
    private static String scenario = "";
    private static int offerCount;
    private static final List<Offer> actions = new ArrayList<Offer>();

    public static void initialize(Activity activity, Receiver receiver, String applicationId, int mode) {
        Factory.receiver = receiver;
        initialized = applicationId != null && !applicationId.isEmpty();
    }

    public static boolean isInitializationFinished() {
        return initialized;
    }

    public static void launchOfferWall(Activity activity, String endUserId, String scenario) {
        Factory.scenario = scenario;
        activity.startActivity(new Intent(ACTION_OFFER_WALL).putExtra("endUserId", endUserId).putExtra("scenario", scenario));
    }

    public static synchronized void sendAction(Activity activity, String applicationId) {
        boolean known = applicationId != null && !applicationId.isEmpty();
        actions.add(new Offer(applicationId, ++offerCount, activity.getPackageName(), scenario,
                String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager())),
                known ? Offer.STATUS_ACHIEVED : Offer.STATUS_ERROR));
    }

    public static synchronized void runInstallReport() {
        for (Offer offer : receiver == null ? new ArrayList<Offer>() : actions) {
            if (offer.getStatus() == Offer.STATUS_ACHIEVED) {
                receiver.retrieve(offer.getCampaignId(), offer);
            } else {
                receiver.finalizeOnError(offer);
            }
        }
        actions.clear();
    }
}
