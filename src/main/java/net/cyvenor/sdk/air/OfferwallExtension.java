/*
 * Acts as the offerwall extension's context, telling the AIR runtime which native function handles
 * each ActionScript call name. The five name constants are the keys ActionScript must use when
 * calling into the extension, and each one maps to a single function object.
 */
package net.cyvenor.sdk.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

import net.cyvenor.sdk.air.functions.OfferwallInitialize;
import net.cyvenor.sdk.air.functions.OfferwallIsInitializationFinished;
import net.cyvenor.sdk.air.functions.OfferwallLaunchOfferwall;
import net.cyvenor.sdk.air.functions.OfferwallRunInstallReport;
import net.cyvenor.sdk.air.functions.OfferwallSendAction;

public class OfferwallExtension extends FREContext {

    private Map<String, FREFunction> functionMap = null;

    protected static final String FUNCTION_INITIALIZE = "initialize";
    protected static final String FUNCTION_SEND_ACTION = "sendAction";
    protected static final String FUNCTION_RUN_INSTALL_REPORT = "runInstallReport";
    protected static final String FUNCTION_LAUNCH_OFFERWALL = "launchOfferwall";
    protected static final String FUNCTION_IS_INITIALIZATION_FINISHED = "isInitializationFinished";

    @Override
    public void dispose() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // Built on the first request and reused afterwards, so every later lookup returns the same
        // map and the same function instances.
        if (functionMap == null) {
            functionMap = new HashMap<String, FREFunction>();
            functionMap.put(FUNCTION_INITIALIZE, new OfferwallInitialize());
            functionMap.put(FUNCTION_IS_INITIALIZATION_FINISHED, new OfferwallIsInitializationFinished());
            functionMap.put(FUNCTION_LAUNCH_OFFERWALL, new OfferwallLaunchOfferwall());
            functionMap.put(FUNCTION_RUN_INSTALL_REPORT, new OfferwallRunInstallReport());
            functionMap.put(FUNCTION_SEND_ACTION, new OfferwallSendAction());
        }
        return functionMap;
    }


}
