/*
 * Drives the purchase extension end to end through AirHost, swapping the store binder per test:
 * the base InAppBillingService, PaidStore, or none. Each assertion compares the exact lines
 * printed, so the tests rely on settle's order of events, then finished activities, then toasts.
 * start also empties the shared PurchaseManager instance's saved transaction and token.
 */
package com.android.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.jp.boi.cryptract.AirHost;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseExtensionTest {

    /** A store where the user pays: it offers the purchase screen and owns what was bought. */
    static class PaidStore extends InAppBillingService {
        /**
         * Insertion-ordered so the purchase list reaches the helper in the order items were added.
         */
        final Map<String, String> owned = new LinkedHashMap<String, String>(); // sku -> purchase JSON

        /**
         * Answers every SKU with an immutable pending intent for the action store.BUY and sets no
         * RESPONSE_CODE, which getInt reads as 0, so the helper treats it as success and opens the
         * screen.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Takes the base class's reply and sets both lists; every signature is sig, one per
            // owned item, so the helper's index pairing lines up.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(owned.size(), "sig")));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, String> purchase : owned.entrySet()) {
                // Matches the token as a quoted JSON value, so tok1 finds "tok1" inside
                // json(item01, tok1); it returns right after removing, so the loop never continues
                // over the changed map.
                if (purchase.getValue().contains("\"" + purchaseToken + "\"")) {
                    owned.remove(purchase.getKey());
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }

    private static String json(String sku, String token) {
        // No escaping: json(item01, tok1) is {"productId":"item01","purchaseToken":"tok1"}, the
        // two fields Purchase reads.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    private AirHost start(InAppBillingService store) throws Exception {
        AirHost host = new AirHost();
        host.store = store;
        host.start(PurchaseExtension.class.getName());
        // Type 3 clears the extension's saved purchase, as unpaidBuyIsSavedReadAndCleared shows;
        // the two manager calls then empty the saved transaction and token.
        host.step("call\tPurchaseFunction\tint:3");
        PurchaseManager.GetInstance().saveTransaction("");
        PurchaseManager.GetInstance().savePurchasdToken("");
        return host;
    }

    /** Buys item01 on a paid store up to the purchase screen; returns the screen's request code. */
    private int openPurchaseScreen(AirHost host) throws Exception {
        host.step("call\tPurchaseFunction\tint:0\titem01");
        // activities.get(0) is the first own activity the buy started; its shadow recorded the
        // request code of the purchase screen's intent sender.
        return shadowOf(host.activities.get(0).get()).getLastIntentSenderRequest().requestCode;
    }

    private static void closePurchaseScreen(AirHost host, int requestCode, int resultCode, Intent data) throws Exception {
        ShadowActivity screen = shadowOf(host.activities.get(0).get());
        // Delivers the screen's result to that activity, then settles so whatever the result sets
        // off is printed.
        screen.callOnActivityResult(requestCode, resultCode, data);
        host.settle();
    }

    @Test
    public void unpaidBuyIsSavedReadAndCleared() throws Exception {
        AirHost host = start(new InAppBillingService());
        // The base store's buy ends at once with an event and a finished SupportActivity; then
        // type 1 reports a saved record, type 2 reads it back, and after type 3 both read empty.
        assertEquals(Arrays.asList("return\tSUCCESS", "event\t301;none;none;none\t100", "finished\tSupportActivity"),
                host.step("call\tPurchaseFunction\tint:0\titem01"));
        assertEquals(Arrays.asList("return\ttrue"), host.step("call\tPurchaseFunction\tint:1"));
        assertEquals(Arrays.asList("return\titem01;301;none;none"), host.step("call\tPurchaseFunction\tint:2"));
        host.step("call\tPurchaseFunction\tint:3");
        assertEquals(Arrays.asList("return\tfalse"), host.step("call\tPurchaseFunction\tint:1"));
        assertEquals(Arrays.asList("return\t;;;"), host.step("call\tPurchaseFunction\tint:2"));
    }

    @Test
    public void paidBuyIsConsumedAndItsTokenSaved() throws Exception {
        PaidStore store = new PaidStore();
        AirHost host = start(store);
        int requestCode = openPurchaseScreen(host);
        assertEquals("item01", PurchaseManager.GetInstance().getTransactionData());

        store.owned.put("item01", json("item01", "tok1"));
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json("item01", "tok1")).putExtra("INAPP_DATA_SIGNATURE", "sig");
        closePurchaseScreen(host, requestCode, Activity.RESULT_OK, paid);

        // The event joins response 0, the JSON, the signature and the SKU with ';'; afterwards the
        // item is consumed, tok1 is saved and the transaction is emptied.
        assertEquals(Arrays.asList("event\t0;" + json("item01", "tok1") + ";sig;item01\t100", "finished\tSupportActivity"),
                host.out.subList(host.out.size() - 2, host.out.size()));
        assertTrue(store.owned.isEmpty());
        assertEquals("tok1", PurchaseManager.GetInstance().getPurchaseToken());
        assertEquals("", PurchaseManager.GetInstance().getTransactionData());
    }

    @Test
    public void closedPurchaseScreenIsCancel() throws Exception {
        AirHost host = start(new PaidStore());
        closePurchaseScreen(host, openPurchaseScreen(host), Activity.RESULT_CANCELED, null);
        // The toast comes last because settle prints toasts after its loop, where events and
        // finishes are printed.
        assertEquals(Arrays.asList("event\t-1305;none;none;none\t100", "finished\tSupportActivity", "toast\tCANCEL"),
                host.out.subList(host.out.size() - 3, host.out.size()));
    }

    @Test
    public void withoutStoreSetupFailsAsUnavailable() throws Exception {
        // With no resolve entry registered, startSetup reports billing unavailable, and the buy
        // still returns SUCCESS before its event.
        AirHost host = start(null);
        assertEquals(Arrays.asList("return\tSUCCESS", "event\t103;none;none;none\t100", "finished\tSupportActivity"),
                host.step("call\tPurchaseFunction\tint:0\titem01"));
    }

    @Test
    public void restoreConsumesAPurchaseLeftFromAnUnfinishedTransaction() throws Exception {
        PaidStore store = new PaidStore();
        // item02 is owned and saved as the pending transaction, so the restore of type 5 consumes
        // it and dispatches its purchase event.
        store.owned.put("item02", json("item02", "tok2"));
        AirHost host = start(store);
        PurchaseManager.GetInstance().saveTransaction("item02");
        assertEquals(Arrays.asList("return\tSUCCESS", "event\t0;" + json("item02", "tok2") + ";sig;item02\t100"),
                host.step("call\tPurchaseFunction\tint:5"));
        assertTrue(store.owned.isEmpty());

        // with the purchase's token already saved, it is left alone
        store.owned.put("item02", json("item02", "tok2"));
        PurchaseManager.GetInstance().saveTransaction("item02");
        assertEquals(Arrays.asList("return\tSUCCESS"), host.step("call\tPurchaseFunction\tint:5"));
    }

    @Test
    public void finishesTheHeldActivityAndRefusesOtherTypes() throws Exception {
        AirHost host = start(new InAppBillingService());
        // Type 4 finishes the activity held since start, which is the host's own activity.
        host.step("call\tPurchaseFunction\tint:4");
        assertTrue(host.getActivity().isFinishing());
        assertEquals(Arrays.asList("return\t\u6307\u5b9a\u3055\u308c\u305ftype=9\u306e\u95a2\u6570\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002"),
                host.step("call\tPurchaseFunction\tint:9"));
    }
}
