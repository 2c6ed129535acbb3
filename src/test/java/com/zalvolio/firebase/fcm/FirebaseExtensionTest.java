/*
 * Drives MyExtension's AirCommand function through AirHost after clearing the static context. Data
 * messages and tokens pushed while no context exists are held and only come out on a later call;
 * once a call has come through, new ones go out as events at once. Other tests cover instance id
 * and topic answers, the auto-init flag, the demo dialog and unknown commands.
 */
package com.zalvolio.firebase.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.jp.boi.cryptract.AirHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseExtensionTest {

    /**
     * Steps name the service by class and add an action, then tab-separated key=value extras;
     * MESSAGE carries a from extra, and TOKEN ends with a token extra awaiting its value.
     */
    private static final String PUSH = "push\t" + MyFirebaseMessagingService.class.getName() + "\t";
    private static final String MESSAGE = PUSH + "com.google.android.c2dm.intent.RECEIVE\tfrom=1234\t";
    private static final String TOKEN = PUSH + "com.google.firebase.messaging.NEW_TOKEN\ttoken=";

    private final AirHost host = new AirHost();

    @Before
    public void start() throws Exception {
        MyExtension.AS3_CONTEXT = null; // the app of an earlier test may have left one
        host.start(MyExtension.class.getName());
    }

    @Test
    public void messagesWithoutContextAreStackedAndSentOnce() throws Exception {
        // With no context the message is held, so the step outputs nothing.
        assertEquals(Arrays.asList(), host.step(MESSAGE + "score=10"));
        host.step(MESSAGE + "news=sale");
        // The stack call returns null and sends each held message as an onMessage event with its
        // data as JSON, oldest first.
        assertEquals(Arrays.asList("return\tnull", "event\tonMessage\t{\"score\":\"10\"}", "event\tonMessage\t{\"news\":\"sale\"}"),
                host.step("call\tAirCommand\tgetDataMessagesStack"));
        assertEquals(Arrays.asList("return\tnull"), host.step("call\tAirCommand\tgetDataMessagesStack"));

        // After that call, a new message is sent as an event at once and nothing more is stacked.
        assertEquals(Arrays.asList("event\tonMessage\t{\"live\":\"yes\"}"), host.step(MESSAGE + "live=yes"));
        assertEquals(Arrays.asList("return\tnull"), host.step("call\tAirCommand\tgetDataMessagesStack"));
    }

    @Test
    public void tokensWithoutContextAreKeptAndSentOnce() throws Exception {
        host.step(TOKEN + "old");
        host.step(TOKEN + "new");
        // Only the latest token held before the call is sent; "old" is dropped.
        assertEquals(Arrays.asList("return\tnull", "event\tonTokenRefresh\tnew"), host.step("call\tAirCommand\tcheckIfTokenRefreshed"));
        assertEquals(Arrays.asList("return\tnull"), host.step("call\tAirCommand\tcheckIfTokenRefreshed"));

        assertEquals(Arrays.asList("event\tonTokenRefresh\tlive"), host.step(TOKEN + "live"));
        assertEquals(Arrays.asList("return\tnull"), host.step("call\tAirCommand\tcheckIfTokenRefreshed"));
    }

    @Test
    public void instanceIdAndTopicsAnswerByEvents() throws Exception {
        List<String> id = host.step("call\tAirCommand\tgetInstanceId");
        // The id arrives as an onToken event whose text is "token|||" followed by the id; a second
        // call gives the same lines.
        assertTrue(id.get(1).matches("event\tonToken\ttoken\\|\\|\\|\\w+"));
        assertEquals(id, host.step("call\tAirCommand\tgetInstanceId"));

        assertEquals("event\tsubscribeToTopic\tnews|||true", host.step("call\tAirCommand\tsubscribeToTopic\tnews").get(1));
        // Topic answers join the name and the outcome with "|||"; a name such as "bad topic", or
        // an empty name, gives false.
        assertEquals("event\tsubscribeToTopic\tbad topic|||false", host.step("call\tAirCommand\tsubscribeToTopic\tbad topic").get(1));
        assertEquals("event\tunsubscribeFromTopic\tnews|||true", host.step("call\tAirCommand\tunsubscribeFromTopic\tnews").get(1));
        assertEquals("event\tunsubscribeFromTopic\t|||false", host.step("call\tAirCommand\tunsubscribeFromTopic\t").get(1));
    }

    @Test
    public void autoInitFlagIsSetAndRead() throws Exception {
        host.step("call\tAirCommand\tsetAutoInitEnabled\tbool:true");
        assertEquals(Arrays.asList("return\ttrue"), host.step("call\tAirCommand\tgetAutoInitEnabled"));
        host.step("call\tAirCommand\tsetAutoInitEnabled\tbool:false");
        assertEquals(Arrays.asList("return\tfalse"), host.step("call\tAirCommand\tgetAutoInitEnabled"));
    }

    @Test
    public void unregisteredLibraryShowsTheDemoDialogAndUnknownCommandsThrow() throws Exception {
        assertEquals(Arrays.asList("return\tnull",
                "dialog\tDEMO ANE!\tThe library 'com.zalvolio.air.extensions.firebase.fcm' is not registered!"),
                host.step("call\tAirCommand\tisTestVersion"));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());

        // The "No enum constant" message is the one Enum.valueOf gives, so an unknown command
        // throws IllegalArgumentException, which the host reports as an exception line.
        assertEquals(Arrays.asList("exception\tjava.lang.IllegalArgumentException: No enum constant "
                + "com.zalvolio.firebase.fcm.AirCommand.commands.getToken"), host.step("call\tAirCommand\tgetToken"));
    }
}
