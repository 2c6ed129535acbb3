/*
 * Drives AndroidExtension through AirHost, where each step line is tab-separated: a "call" runs a
 * named context function with typed arguments, a "push" delivers an action with one extra to a
 * named service, and the step returns the lines the extension produced. The tests cover sender
 * registration, notifications from messages and registration errors, and the push flags of
 * ExtensionDataManager.
 */
package com.valtavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import air.jp.boi.cryptract.AirHost;

import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidExtensionTest {

    /**
     * The tests append RECEIVE or REGISTRATION to finish the action, then a tab and one key=value
     * extra.
     */
    private static final String PUSH = "push\tair.jp.boi.cryptract.GCMIntentService\tcom.google.android.c2dm.intent.";

    private final AirHost host = new AirHost();

    @Test
    public void registersOnceAndThenReturnsTheId() throws Exception {
        host.start(AndroidExtension.class.getName());
        List<String> first = host.step("call\tAndroidExtensionFunction\tint:0\t123456789");
        // The id only arrives in the event line, so splitting that line on tabs puts it at index
        // 1.
        String regId = first.get(1).split("\t")[1];
        assertEquals(Arrays.asList("return\t", "event\t" + regId + "\tRECIEVE_REGISTRATION_ID"), first);
        assertTrue(regId.length() > 0);
        // Once registered, the same call returns the id and sends no event.
        assertEquals(Arrays.asList("return\t" + regId), host.step("call\tAndroidExtensionFunction\tint:0\t123456789"));
    }

    @Test
    public void refusesAnEmptySenderOtherTypesAndAMissingSender() throws Exception {
        host.start(AndroidExtension.class.getName());
        assertEquals(Arrays.asList("return\t"), host.step("call\tAndroidExtensionFunction\tint:0\t"));
        assertEquals(Arrays.asList("return\tfunction undefind. (1)"), host.step("call\tAndroidExtensionFunction\tint:1"));
        // Without the sender, the index failure on the one-element argument array comes back as
        // returned text rather than as a thrown exception.
        assertEquals(Arrays.asList("return\tException=Index 1 out of bounds for length 1"),
                host.step("call\tAndroidExtensionFunction\tint:0"));
    }

    @Test
    public void messagesPostTheRowNotification() throws Exception {
        host.start(AndroidExtension.class.getName());
        // The extra splits on semicolons into three texts and a number, and the notification line
        // puts 7 first and ends with an HH:MM time.
        List<String> four = host.step(PUSH + "RECEIVE\tmessage=Hi;Sale;Half price today;7");
        assertEquals(1, four.size());
        assertTrue(four.get(0).matches("notification\t7\tHi\tSale\tHalf price today\t\\d\\d:\\d\\d"));
        // With three fields the number becomes 1; a single field, as in "bad", posts nothing.
        assertTrue(host.step(PUSH + "RECEIVE\tmessage=Yo;News;Read it").get(0).startsWith("notification\t1\tYo\tNews\tRead it\t"));
        assertEquals(Arrays.asList(), host.step(PUSH + "RECEIVE\tmessage=bad"));
    }

    @Test
    public void registrationErrorsPostOnlyWhenTheUserCanAct() throws Exception {
        host.start(AndroidExtension.class.getName());
        assertTrue(host.step(PUSH + "REGISTRATION\terror=ACCOUNT_MISSING").get(0)
                .startsWith("notification\t0\tERROR\tERROR\tPlease login with your Google account.\t"));
        assertTrue(host.step(PUSH + "REGISTRATION\terror=INVALID_PARAMETERS").get(0)
                .startsWith("notification\t0\tERROR\tERROR\tThis device push notification service is not supported.\t"));
        // SERVICE_NOT_AVAILABLE posts nothing, unlike the two errors above, which post number 0
        // under ERROR.
        assertEquals(Arrays.asList(), host.step(PUSH + "REGISTRATION\terror=SERVICE_NOT_AVAILABLE"));
    }

    @Test
    public void pushSettingsAreSavedAndReadBack() throws Exception {
        host.start(AndroidExtension.class.getName());
        ExtensionDataManager manager = ExtensionDataManager.GetInstance();
        Field firstFlag = ExtensionDataManager.class.getDeclaredField("mFirstFlag");
        firstFlag.setAccessible(true);
        firstFlag.set(manager, false); // the singleton outlives the app of an earlier test
        SharedPreferences saved = host.getActivity().getSharedPreferences("pushsetting", 0);
        saved.edit().putBoolean("venus", true).commit();

        manager.Initialize(host.getActivity());
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(manager.GetUsePushLeague(), manager.GetUsePushVenus(), manager.GetUsePushMission()));
        manager.SetUsePushFlag(true, false, true);
        manager.SetUsePushVenus(true);
        manager.SetUsePushMission(false);
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(manager.GetUsePushLeague(), manager.GetUsePushVenus(), manager.GetUsePushMission()));
        // Each default here is the opposite of the expected value, so every match proves that the
        // setters wrote the "pushsetting" file.
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(saved.getBoolean("league", false), saved.getBoolean("venus", false), saved.getBoolean("mission", true)));
    }
}
