/*
 * Binds to the store's billing service and runs each billing operation as a Work whose call()
 * queries the service and whose finish() reports to a listener. startSetup must run first and its
 * connection must arrive, because every later operation reads mService, which the connection sets
 * and a disconnect or dispose clears. A purchase spans two entry points. launchPurchaseFlow stores
 * a request code and listener before starting the store's screen, and handleActivityResult, fed
 * with the activity's result, matches and clears them before reporting. dispose unbinds and drops
 * any pending purchase listener.
 */
package com.android.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

// Speaks the store's in-app billing service (API version 3) for in-app items. Work that calls the
// service runs on a background thread; the listeners are called on the main thread.
public class IabHelper
{
    /**
     * Zero and three are codes the store itself returns; the negative codes are made here for
     * failures found on this side.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    
    /**
     * Names of bundle keys and extras in the store's replies; they must match the store's spelling
     * exactly.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    
    private static final String TAG = "IabHelper";
    
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }
    
    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    
    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info, boolean finishFlg);
    }
    
    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
    
    private final Context mContext;
    /**
     * Bound to the main looper at construction, so finishes reach the main thread whichever thread
     * made the helper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set when the connection arrives and nulled on disconnect or dispose; every Work's call()
     * uses it.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * A purchase is waiting for a result only while mPurchaseListener is non-null and this holds
     * its request code; -1 means none.
     */
    private int mRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    
    public IabHelper(Context ctx)
    {
        mContext = ctx;
    }
    
    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }
    
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // With no resolving service the listener is called at once on the caller's thread, nothing
        // is bound and mServiceConn stays null, so dispose has nothing to unbind.
        if( mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty() )
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                // Support is checked off the main thread; the listener hears the result through
                // finishOnMain.
                inBackground(new Work()
                {
                    void call() throws RemoteException
                    {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        finishOnMain(this, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "Error checking for billing v3 support."));
                    }
                    
                    void finish(IabResult result)
                    {
                        listener.onIabSetupFinished(result);
                    }
                });
            }
            
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };
        // On this path setup completes later through onServiceConnected; the listener is not
        // called from here.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }
    
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        inBackground(new Work()
        {
            Inventory inv;
            
            void call() throws RemoteException, JSONException
            {
                // Asks for the first page only: the continuation token is null and none in the
                // reply is read.
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                int response = owned.getInt(RESPONSE_CODE);
                // On an error inv stays null, so the listener receives a null inventory.
                if( response != BILLING_RESPONSE_RESULT_OK )
                {
                    finishOnMain(this, new IabResult(response, "Error refreshing inventory (querying owned items)."));
                    return;
                }
                ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                Inventory owns = new Inventory();
                // Data and signature lists are paired by index; an unparsable entry throws
                // JSONException, which inBackground reports as a bad response.
                for( int i = 0; i < purchaseDataList.size(); i++ )
                {
                    owns.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                }
                inv = owns;
                finishOnMain(this, new IabResult(response, "Inventory refresh successful."));
            }
            
            void finish(IabResult result)
            {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }
    
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener)
    {
        inBackground(new Work()
        {
            // Read only on success; a failing reply may leave it null.
            PendingIntent buyIntent;
            
            void call() throws RemoteException
            {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
                int response = buyIntentBundle.getInt(RESPONSE_CODE);
                buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                finishOnMain(this, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Buy intent received." : "Unable to buy item"));
            }
            
            void finish(IabResult result)
            {
                if( result.isSuccess() )
                {
                    logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                    // Stored before starting the screen so handleActivityResult can recognise its
                    // result.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    try
                    {
                        // An empty fill-in intent and zero flags; on this path the listener is
                        // called later from handleActivityResult rather than here.
                        act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                        return;
                    }
                    catch(IntentSender.SendIntentException e)
                    {
                        // Clearing the listener alone makes handleActivityResult refuse a stray
                        // result, since it needs both.
                        mPurchaseListener = null;
                        result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
                    }
                }
                // Every failure before the screen opens is reported here with no purchase.
                listener.onIabPurchaseFinished(result, null, true);
            }
        });
    }
    
    // Takes the result of the purchase screen; returns whether it was the result of the purchase flow.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // false tells the caller the result is not the purchase's: either another request code or
        // nothing pending.
        if( requestCode != mRequestCode || mPurchaseListener == null )
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a second result with the same code returns false and the
        // listener runs once.
        mPurchaseListener = null;
        mRequestCode = -1;
        
        IabResult result;
        Purchase purchase = null;
        // A missing data intent or extra counts as OK; with RESULT_OK and null data or no purchase
        // data, the parse below throws NullPointerException and ends as a bad response.
        int responseCode = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Cancel wins over any response code; RESULT_CANCELED with RESPONSE_CODE 0 is still a user
        // cancel.
        if( resultCode == Activity.RESULT_CANCELED )
        {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        else if( resultCode != Activity.RESULT_OK )
        {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        else if( responseCode != BILLING_RESPONSE_RESULT_OK )
        {
            result = new IabResult(responseCode, "Problem purchasing item.");
        }
        else
        {
            try
            {
                purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
            catch(JSONException | NullPointerException e)
            {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase, true);
        return true;
    }
    
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        inBackground(new Work()
        {
            void call() throws RemoteException
            {
                // The purchase is identified to the store by its token; the SKU only appears in
                // the message.
                int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                finishOnMain(this, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
            }
            
            void finish(IabResult result)
            {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }
    
    public void dispose()
    {
        logDebug("Disposing.");
        // Only a binding made by startSetup is undone; work already running will still post its
        // finish.
        if( mServiceConn != null )
        {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }
    
    // One operation: call() talks to the service off the main thread, finish() reports on the main thread.
    private abstract class Work
    {
        /**
         * Must call finishOnMain itself when it succeeds; a thrown RemoteException or
         * JSONException is turned into a result by inBackground instead.
         */
        abstract void call() throws RemoteException, JSONException;
        
        abstract void finish(IabResult result);
    }
    
    private void inBackground(final Work work)
    {
        // A new thread per operation, so operations started together run with no order between
        // them.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    work.call();
                }
                catch(RemoteException e)
                {
                    finishOnMain(work, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e));
                }
                catch(JSONException e)
                {
                    finishOnMain(work, new IabResult(IABHELPER_BAD_RESPONSE, "Bad response: " + e));
                }
            }
        }).start();
    }
    
    /**
     * Posting means finish runs on the main thread after whatever it is currently doing, never
     * inside call.
     */
    private void finishOnMain(final Work work, final IabResult result)
    {
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                work.finish(result);
            }
        });
    }
    
    private void logDebug(String msg)
    {
        // Debug lines go to the log only after enableDebugLogging(true).
        if( mDebugLog )
            Log.d(TAG, msg);
    }
}
