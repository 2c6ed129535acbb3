/*
 * Dispatches calls from an AIR native extension on the integer in the first argument: it starts
 * SupportActivity for a product, reads or clears purchase data held by the PurchaseManager
 * singleton, closes its activity, or sets up in-app billing. Setup runs asynchronously. On success
 * the inventory is queried, and a purchase whose SKU matches the stored transaction and whose
 * token differs from the saved one is consumed. Setup, query and consume results are sent through
 * requestEvent, which forwards them to PurchaseExtension and saves them in the PurchaseManager.
 * mHelper, mPurchaseMng and mProductId are shared between call and the listeners.
 */
package com.android.inappbilling.functions;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.android.inappbilling.PurchaseExtension;
import com.android.inappbilling.PurchaseManager;
import com.android.inappbilling.SupportActivity;
import com.android.inappbilling.util.IabHelper;
import com.android.inappbilling.util.IabResult;
import com.android.inappbilling.util.Inventory;
import com.android.inappbilling.util.Purchase;

import java.text.MessageFormat;

public class PurchaseFunction implements FREFunction {

    /**
     * Created only by function 5, and the inventory and consume listeners reuse it, so they act on
     * the helper from the latest setup.
     */
    private IabHelper mHelper;

    /**
     * Stays null until the inventory listener assigns it, and until then requestEvent saves
     * nothing.
     */
    private PurchaseManager mPurchaseMng;

    private static final String TAG = "PurchaseFunction";

    private final String RETURN_VALUE = "SUCCESS";
	private Activity activity;

    /**
     * Read from the PurchaseManager in the inventory listener and saved alongside every later
     * event's data.
     */
    private String mProductId="";  // Item ID

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        String error="";
        try {

            // Cases that break instead of returning hand back this "SUCCESS" object; only the
            // default case replaces it.
            FREObject result = FREObject.newObject(RETURN_VALUE);

            int functionNo = args[0].getAsInt();

            activity = context.getActivity();

            // Every call, whatever its function number, sets these on the shared manager before
            // dispatching.
            PurchaseManager plMnger = PurchaseManager.GetInstance();
            plMnger.setExtPlay();
            plMnger.setActivity(activity);

            switch(functionNo){

                case 0: {
                    // Function 0 alone reads a second argument, the product id, and stores it in
                    // the manager before the activity starts.
                    String ProductId  = args[1].getAsString();
                    plMnger.setProductId(ProductId);
                    Intent intent = new Intent(activity, SupportActivity.class);
                    activity.startActivity(intent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                break;

                case 1:
                    return FREObject.newObject(plMnger.getIsPurchaseData());

                case 2:
                    String purchaseData = plMnger.getPurchaseData();
                    return FREObject.newObject(purchaseData);

                case 3:
                    plMnger.crearPruchaseData();
                    break;

                case 4:
                    plMnger.finisyActivity();
                    break;

                case 5:{

                    // Setup In-app billing
                    // Create helper obj
                    mHelper = new IabHelper(activity);

                    try{
                        // Initialize helper
                        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                            @Override
                            public void onIabSetupFinished(IabResult result) {
                                if (!result.isSuccess()) {
                                    Log.e(TAG, "Setup failure.");
                                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                                    // Code 1 marks a setup failure in the reported response
                                    // number.
                                    requestEvent(null, result, 1);
                                    return;
                                }

                                try{
                                    // Check unconsumed items
                                    mHelper.queryInventoryAsync(mGotInventoryListener);
                                }catch(IllegalStateException e){
                                }
                            }
                        });
                    }catch(IllegalStateException e){
                    }
                }
                break;

                default:
                    // The message embeds functionNo and is returned instead of "SUCCESS".
                    result = FREObject.newObject(MessageFormat.format("\u6307\u5b9a\u3055\u308c\u305ftype={0}\u306e\u95a2\u6570\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002", functionNo));
                    break;
            }
            return result;
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            error = e.getMessage();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            error = e.getMessage();
        } catch (FRETypeMismatchException e) {
            e.printStackTrace();
            error = e.getMessage();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
            error = e.getMessage();
        }catch (Exception e){
            // Other exceptions are only logged, with an "Exception=" prefix and no stack trace.
            error ="Exception=" + e.getMessage();
        }

        // If an exception occurs
        if( !error.equals(""))  Log.e(TAG, error);

        // Return info
        try{
            // The error text goes back to the caller as a string, and null is returned if that
            // object can't be created.
            if( !error.equals("")) return FREObject.newObject(error);
        }catch(Exception ex) {
        }

        return null;
    }

    // Notifies the UI that the purchase processing is finished.
    private void requestEvent(Purchase purchase, IabResult result, int code) {
        requestEvent(purchase, result, code, true);
    }
    private void requestEvent(Purchase purchase, IabResult result, int code, boolean finishFlg) {

        String respStr = "none";
        String orgJson = "none";
        String signatur = "none";
        String skuStr = "none";

        if( result!=null){
            int response = result.getResponse();
            // The code shifts a nonzero response away from zero by hundreds to tag its stage. For
            // example, response 7 with code 2 becomes 207, response -1005 with code 1 becomes
            // -1105, and 0 stays 0.
            if (response > 0) response += code * 100;
            else if (response < 0) response -= code * 100;

            respStr= String.valueOf(response);
        }

        if( purchase!=null){
            orgJson = purchase.getOriginalJson();
            signatur= purchase.getSignature();
            skuStr= purchase.getSku();
        }

		// Send the result as "response;signedData;signature;productId"
		PurchaseExtension.RequestEvent(String.format("%s;%s;%s;%s",respStr,orgJson,signatur,skuStr),"100");

        if( mPurchaseMng!=null)
            mPurchaseMng.savePurchaseData(mProductId,respStr,orgJson,signatur );
    }

    // Listener to be notified of product query completion
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (result.isFailure()) {
                Log.e(TAG, "Query inventory failure.");
                Log.e(TAG, "Failed to query inventory: " + result);
                requestEvent(null, result, 2);
                return;
            }


            mPurchaseMng = PurchaseManager.GetInstance();
            if( mPurchaseMng!=null) mProductId = mPurchaseMng.getProductId();

            boolean isHas=false;
            String sku_l="";
            if( mPurchaseMng!=null) {
                // The stored transaction holds the SKU to check, and when it is empty isHas stays
                // false and nothing is consumed.
                sku_l = mPurchaseMng.getTransactionData();

                if( !TextUtils.isEmpty(sku_l)){
                    isHas=inventory.hasPurchase(sku_l);
                }
            }

            if( isHas==true){
                //  A stored purchase exists; consume it unless its token was already saved
                Purchase purchase=inventory.getPurchase(sku_l);

                String curToken=purchase.getToken();
                String savToken = mPurchaseMng.getPurchaseToken();

                // A token equal to the saved one means this purchase was already consumed and
                // recorded, so it is skipped.
                if( !curToken.equals(savToken)) {//unspent
                    try{
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }catch(IllegalStateException e){
                    }
                }
            }else{
                //  No stored purchase exists
                if( TextUtils.isEmpty(mProductId)){
                }
            }

        }
    };


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (!result.isSuccess()) {
                Log.e(TAG, "Consume failure.");
                Log.e(TAG, "Error while consuming: " + result);

            } else {
                if( mPurchaseMng!=null){
                    // Saving the token and clearing the transaction makes the next inventory check
                    // find an empty SKU and skip consuming.
                    mPurchaseMng.savePurchasdToken(purchase.getToken());
                    mPurchaseMng.saveTransaction("");
                }
            }

            // The result is reported with code 4 whether consumption succeeded or failed.
            requestEvent(purchase, result, 4);
        }
    };

    // Sleeps for 1.5 seconds
    private void finishActivity() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
