/*
 * Stand-in for the offer wall SDK's offer: an achieved action as the stand-in knows it. Rewards are
 * decided by the ad network's server, which is not here, so they are 0.
 */
package net.cyvenor.sdk;

public class Offer {

    public static final int STATUS_ERROR = 0;
    public static final int STATUS_ACHIEVED = 1;

    private final String appId;
    private final int campaignId;
    private final String packageName;
    private final String scenario;
    private final String appName;
    private final int status;

    Offer(String appId, int campaignId, String packageName, String scenario, String appName, int status) {
        this.appId = appId;
        this.campaignId = campaignId;
        this.packageName = packageName;
        this.scenario = scenario;
        this.appName = appName;
        this.status = status;
    }

    public String getAppId() {
        return appId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getScenario() {
        return scenario;
    }

    public String getAppName() {
        return appName;
    }

    public int getRewardForUser() {
        return 0;
    }

    public int getRewardForMedia() {
        return 0;
    }

    public int getStatus() {
        return status;
    }
}
