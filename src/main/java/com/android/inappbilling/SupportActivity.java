/*
 * Activity that runs one in-app billing round trip through IabHelper and then reports the outcome
 * to the AIR extension. onCreate reads the wanted product id from PurchaseManager and starts
 * asynchronous helper setup. After setup the inventory is queried: if a product recorded as a
 * pending transaction is still owned with a token not yet consumed, it is consumed; otherwise the
 * product id is recorded as pending and the purchase flow is launched. A successful purchase of
 * that product is then consumed. Each failure step and the consume step call requestEvent, which
 * encodes the result, sends it to the extension, stores it in PurchaseManager and usually finishes
 * the activity.
 */
package com.android.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.android.inappbilling.util.IabHelper;
import com.android.inappbilling.util.IabResult;
import com.android.inappbilling.util.Inventory;
import com.android.inappbilling.util.Purchase;

public class SupportActivity extends Activity
{
    // Debug tag, for logging
    private static final String TAG = "SupportActivity";
    
    /**
     * Created in onCreate, then disposed and set to null in onDestroy.
     */
    IabHelper mHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mPurchaseMng = PurchaseManager.GetInstance();
        if( mPurchaseMng != null )
        {
       
            // Read once per activity start. If the product id changes later, it takes effect only
            // on the next start.
            mProductId = mPurchaseMng.getProductId();
            mThis = this;
            
            mHelper = new IabHelper(this);
            // Follows mDebugLog, which is false, so logDebug and helper debug output stay silent
            // unless that field is changed.
            mHelper.enableDebugLogging(mDebugLog);

            
            logDebug("Starting setup.");
            try
            {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                {
                    public void onIabSetupFinished(IabResult result)
                    {
                        logDebug("Setup finished.");
                        if( !result.isSuccess() )
                        {
                            // Oh noes, there was a problem.
                            Log.e(TAG, "Setup failure.");
                            Log.e(TAG, "Problem setting up in-app billing: " + result);
                            // Step 1 (setup): a non-zero response code is offset by 100, no
                            // purchase data is sent, and the activity finishes.
                            requestEvent(null, result, 1);
                            return;
                        }
                        
                        logDebug("Setup successful. Querying inventory.");
                        try
                        {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                        catch(IllegalStateException e)
                        {
                            
                        }
                    }
                });
            }
            catch(IllegalStateException e)
            {
                
            }
        }
        else
        {
            Log.e(TAG, "instance is null.");
        }
    }
    
    private PurchaseManager mPurchaseMng;
    
    /**
     * Gates all logDebug output.
     */
    boolean mDebugLog = false;
    
    private String mProductId = "";
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            logDebug("Query inventory finished.");
            if( result.isFailure() )
            {
                Log.e(TAG, "Query inventory failure.");
                Log.e(TAG, "Failed to query inventory: " + result);
                // Step 2 (inventory query): the response code is offset by 200.
                requestEvent(null, result, 2);
                return;
            }
            
            logDebug("Query inventory was successful.");
            
            // Is a purchase from an unfinished transaction still owned?
            boolean isPurchase = false;
            String preProductId = "";
            if( mPurchaseMng != null )
            {
                // A non-empty value means an earlier purchase flow for that product was started
                // but its consume was never recorded.
                preProductId = mPurchaseMng.getTransactionData();
                if( !TextUtils.isEmpty(preProductId))
                {
                    isPurchase = inventory.hasPurchase(preProductId);
                }
            }
            
            if( isPurchase )
            {
                logDebug("We have purchase. Consuming it.");
                
                Purchase purchase = inventory.getPurchase(preProductId);
                String token = purchase.getToken();
                // Token saved by the consume listener after the last successful consume.
                String prevToken = mPurchaseMng.getPurchaseToken();
                
                logDebug("token:"+token);
                logDebug("prevToken:"+prevToken);
                
                // A matching token means this purchase was already consumed, so nothing further is
                // started here.
                if( !token.equals(prevToken))
                {
                    logDebug("Starting purchase consumption.");
                    try
                    {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                    catch(IllegalStateException e)
                    {
                        
                    }
                }
            }
            else
            {
                // With no product requested and nothing pending, the inventory check ends here
                // without sending an event.
                if( TextUtils.isEmpty(mProductId))
                {
                    logDebug("inventory confirm finish.");
                }
                else
                {
	                logDebug("Launching purchase flow for " + mProductId + ".");
	                try
	                {
	                    if( mPurchaseMng != null )
	                    {
	                        // Recorded before the flow launches so that, if the flow is
	                        // interrupted, the next start finds the owned product through the
	                        // inventory check and consumes it.
	                        mPurchaseMng.saveTransaction(mProductId);
	                    }
                    // RC_REQUEST tags the billing activity result, which returns through
                    // onActivityResult to mHelper.handleActivityResult.
                    mHelper.launchPurchaseFlow(mThis, mProductId, RC_REQUEST,
                            mPurchaseFinishedListener);
                    }
	                catch(IllegalStateException e)
	                {
	                    
	                }
                }
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // finishFlg comes from the helper and is passed to requestEvent, deciding whether the
        // activity closes after a failed purchase.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase, boolean finishFlg)
        {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);
            if( result.isFailure() )
            {
                Log.e(TAG, "Purchase failure.");
                Log.e(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                // A user cancel shows a toast but is still reported as a step 3 failure.
                if( result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
                {
                    Toast.makeText(getApplicationContext(), "CANCEL", Toast.LENGTH_SHORT).show();
                }
                
                requestEvent(purchase, result, 3, finishFlg);
                return;
            }
            
            logDebug("Purchase successful.");
            
            // Consumption starts only when the bought SKU equals the requested product.
            if( purchase != null && purchase.getSku().equals(mProductId) )
            {
                // The requested product was bought, so consume it.
                logDebug("Purchase is " + mProductId
                        + ". Starting purchase consumption.");
                try
                {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                catch(IllegalStateException e)
                {
                    
                }
            }
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            logDebug("Consumption finished. Purchase: " + purchase
                    + ", result: " + result);
            
            if( result.isSuccess() )
            {
                // successfully consumed
                logDebug("Consume successful.");

                if( mPurchaseMng != null )
                {
                    // The token is saved first so a later inventory check will not consume the
                    // same purchase again. Clearing the transaction then removes the pending
                    // marker.
                    mPurchaseMng.savePurchasdToken(purchase.getToken());
                    mPurchaseMng.saveTransaction("");
                }
            }
            else
            {
                Log.e(TAG, "Consume failure.");
                Log.e(TAG, "Error while consuming: " + result);
            }
            // Step 4 is reported whether the consume succeeded or failed, and the activity
            // finishes in both cases.
            requestEvent(purchase, result, 4);
        }
    };
    
    private void requestEvent(Purchase purchase, IabResult result, int no)
    {
        // Every step except purchase failure finishes the activity after reporting.
        requestEvent(purchase, result, no, true);
    }
    
    // Sends "response;signedData;signature;productId" to the extension; the
    // response code is offset by the step number times 100.
    private void requestEvent(Purchase purchase, IabResult result, int no, boolean finishFlg)
    {
        String response = "none";
        String signedData = "none";
        String signature = "none";
        String productId = "none";
        
        if (result != null) {
            int res = result.getResponse();
            // Example: response 7 at step 2 becomes 207, and -1005 at step 3 becomes -1305. Zero
            // is never offset, so a success reads 0 at every step.
            if( res > 0 ) {
                res += no * 100;
            } else if( res < 0 ) {
                res -= no * 100;
            }
            response = String.valueOf(res);
        }
        
        // With no purchase, for example after a setup or query failure, the three purchase fields
        // stay "none".
        if( purchase != null )
        {
            signedData = purchase.getOriginalJson();
            signature = purchase.getSignature();
            productId = purchase.getSku();
        }
        
        String data = String.format("%s;%s;%s;%s", response, signedData, signature, productId);
        // The whole result string is passed as the event name, with "100" as the level.
        PurchaseExtension.RequestEvent(data, "100");
        if( mPurchaseMng != null )
        {
            // Stored with the requested product id rather than the purchase SKU, and with the
            // offset response code, in PurchaseManager's field order.
            mPurchaseMng.savePurchaseData(mProductId, response, signedData, signature);
        }
        if( finishFlg )
        {
            finishActivity();
        }
    }
    
    
    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy()
    {
        logDebug("Destroying helper.");
        if( mHelper != null )
        {
            // The guard covers the case where onCreate never created the helper.
            mHelper.dispose();
        }
        mHelper = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        logDebug("onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        try
        {
            // The helper reports whether the result belonged to its purchase flow. If not, the
            // default Activity handling runs.
            if( !mHelper.handleActivityResult(requestCode, resultCode, data))
            {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
            else
            {
                logDebug("onActivityResult handled by IABUtil.");
            }
        }
        catch(IllegalStateException e)
        {
            
        }
    }
    
    private void finishActivity()
    {
        logDebug("call finish.");
        
        try
        {
            // Blocks the calling thread for 1500 ms before the activity closes.
            Thread.sleep(1500);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finish();
    }
    
    private void logDebug(String msg)
    {
        if( mDebugLog )
            Log.d(TAG, msg);
    }
    
    /**
     * Must match the request code handled by mHelper in onActivityResult.
     */
    static final int RC_REQUEST = 10101; // request code for the purchase flow
    
    /**
     * Set in onCreate. Used as the Activity for the purchase flow and for alert dialogs.
     */
    private Activity mThis;
    
    /**
     * Does nothing if onCreate has not set mThis. Pressing OK goes through finishActivity,
     * including its delay.
     */
    private void showAlert(String msg)
    {
        if( mThis != null )
        {
            AlertDialog.Builder bld = new AlertDialog.Builder(mThis);
            bld.setMessage(msg);
            bld.setNeutralButton("OK", new DialogInterface.OnClickListener()
            {
                
                public void onClick(DialogInterface dialog, int which)
                {
                    finishActivity();
                }
                
                
            });
            logDebug("Showing alert dialog");
            bld.create().show();
        }
    }
}
