/*
 * Entry point of the offerwall extension: initialize records this wrapper in a static field, and
 * each createContext call builds a fresh function context that replaces the stored one.
 */
package net.cyvenor.sdk.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class OfferwallAIRWrapper implements FREExtension {
    public static OfferwallAIRWrapper instance = null;
    public static String LOG_TAG = "Exchanger_AIR";

    private OfferwallExtension extension = null;

    @Override
    public FREContext createContext(String contextType) {
        extension = new OfferwallExtension();
        return extension;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void initialize() {
        instance = this;
    }
}
