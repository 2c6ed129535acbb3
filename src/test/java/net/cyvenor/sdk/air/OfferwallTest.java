/*
 * Drives OfferwallAIRWrapper through AirHost: initialize takes an app id, a flag that enables the
 * receiver and an int; launchOfferwall sends an intent; and sendAction followed by
 * runInstallReport sends one receiver event. Each test starts its own host.
 */
package net.cyvenor.sdk.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import air.jp.boi.cryptract.AirHost;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    private final AirHost host = new AirHost();

    @Before
    public void start() throws Exception {
        host.start(OfferwallAIRWrapper.class.getName());
    }

    @Test
    public void initializesOnlyWithAnAppId() throws Exception {
        // An empty app id leaves initialization unfinished.
        host.step("call\tinitialize\t\tbool:true\tint:0");
        assertEquals(Arrays.asList("return\tfalse"), host.step("call\tisInitializationFinished"));
        host.step("call\tinitialize\tapp42\tbool:true\tint:0");
        assertEquals(Arrays.asList("return\ttrue"), host.step("call\tisInitializationFinished"));
        // a wrong arg type is logged and the call goes on with the defaults
        host.step("call\tinitialize\tint:42\tbool:true\tint:0");
        // So a failed initialize undoes an earlier success.
        assertEquals(Arrays.asList("return\tfalse"), host.step("call\tisInitializationFinished"));
    }

    @Test
    public void launchesTheOfferWallWithUserAndScenario() throws Exception {
        List<String> out = host.step("call\tlaunchOfferwall\tuser7\tstage1");
        assertEquals("return\tnull", out.get(0));
        assertTrue(out.get(1).startsWith("intent\tIntent { act=net.cyvenor.sdk.OFFER_WALL"));
        // The user and scenario travel as the endUserId and scenario extras of the intent.
        assertTrue(out.get(1).contains("scenario=stage1") && out.get(1).contains("endUserId=user7"));
    }

    @Test
    public void reportsActionsOnceToTheReceiver() throws Exception {
        host.step("call\tinitialize\tapp42\tbool:true\tint:0");
        host.step("call\tlaunchOfferwall\tuser7\tstage1");
        host.step("call\tsendAction\tapp42");
        List<String> out = host.step("call\trunInstallReport");
        String[] event = out.get(1).split("\t");
        assertEquals("receiverRetrieve", event[1]);
        JSONObject offer = new JSONObject(event[2]);
        // The report carries the app id from sendAction, the app's package name and the scenario
        // of the last launch.
        assertEquals(Arrays.asList("app42", "air.jp.boi.cryptract", "stage1"),
                Arrays.asList(offer.get("appId"), offer.get("packageName"), offer.get("scenario")));
        // Once reported, the action is not sent again.
        assertEquals(Arrays.asList("return\tnull"), host.step("call\trunInstallReport"));

        host.step("call\tsendAction\t");
        // An empty app id in sendAction is reported through receiverFinalizeOnError instead.
        assertTrue(host.step("call\trunInstallReport").get(1).startsWith("event\treceiverFinalizeOnError\t{\"appId\":\"\""));
    }

    @Test
    public void withoutTheReceiverNothingIsReported() throws Exception {
        // With the flag false the receiver is off, and the report step sends nothing.
        host.step("call\tinitialize\tapp42\tbool:false\tint:0");
        host.step("call\tsendAction\tapp42");
        assertEquals(Arrays.asList("return\tnull"), host.step("call\trunInstallReport"));
    }
}
