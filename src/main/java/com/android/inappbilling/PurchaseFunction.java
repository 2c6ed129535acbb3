/*
 * Bridges AIR calls into in-app billing through one FREFunction whose first argument selects the
 * operation. Most operations delegate to the PurchaseManager singleton: opening SupportActivity to
 * buy, reading or clearing stored purchase data, and finishing the activity. Type 5 sets up
 * IabHelper, queries the inventory, and consumes the purchase found under the stored transaction
 * token when its token differs from the saved one. Failures and consume results go back as a
 * semicolon-joined event through PurchaseExtension.RequestEvent and are also saved via
 * savePurchaseData. The listeners share mHelper, mPurchaseMng and mProductId with call, so they
 * depend on the type 5 path having set them.
 */
package com.android.inappbilling;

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
import com.android.inappbilling.util.IabHelper;
import com.android.inappbilling.util.IabResult;
import com.android.inappbilling.util.Inventory;
import com.android.inappbilling.util.Purchase;

public class PurchaseFunction implements FREFunction {
	
	private final String RETURN_VALUE = "Success!";
	private static final String TAG = "PurchaseFunction";
    private Activity activity;

    private PurchaseManager mPurchaseMng; 
    private String mProductId = "";
    private IabHelper mHelper;
    
    public PurchaseFunction() {
    }
    
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        String errorMessage = "";
        FREObject rtnVal = null;
        
        try {
            // This "Success!" value is what types 0, 3, 4 and 5 return; types 1, 2 and unknown
            // types return their own object early.
            rtnVal = FREObject.newObject( RETURN_VALUE );

            // android画面へのエントリー
            final int functionType = args[0].getAsInt();
            final Activity activity = context.getActivity();
            // Every call stores the current AIR activity in the PurchaseManager singleton before
            // dispatching.
            final PurchaseManager instance = PurchaseManager.GetInstance();
            instance.setActivity(activity);
            
            switch (functionType) {
            case 0: //購入用アクティビティ表示
            	// Type 0 expects the product code in args[1] and stores it in the singleton before
            	// SupportActivity is started.
            	String itemCode = args[1].getAsString();
            	//商品code設定
            	instance.setProductId(itemCode);
            	
                Intent activityIntent = new Intent(activity, SupportActivity.class);
                activity.startActivity(activityIntent);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case 1:
            	rtnVal = FREObject.newObject(instance.getIsPurchaseData());
            	
            	return rtnVal;
            case 2: //購入情報の取得
            	String data = instance.getPurchaseData();
            	
            	rtnVal = FREObject.newObject(data);
            	
            	return rtnVal;
            case 3: //購入情報のクリア
            	instance.crearPruchaseData();
            	break;
            case 4: //アクティビティの終了
            	instance.finisyActivity();
            	break;
            case 5:
                // Each type 5 call creates a new IabHelper and overwrites mHelper, which the
                // inventory and consume listeners later use. Setup runs asynchronously, so call
                // returns "Success!" before any result arrives. Outcomes come back only through
                // requestEvent, and an IllegalStateException from setup or from the inventory
                // query is swallowed.
                mHelper = new IabHelper(activity);
                try {
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            			public void onIabSetupFinished(IabResult result)
            			{
            				if (!result.isSuccess()) {
            		            // Oh noes, there was a problem.
            		            Log.e(TAG, "Setup failure.");
            		            Log.e(TAG, "Problem setting up in-app billing: " + result);
            		            
            		            // A setup failure is reported with stage code 1 and no purchase.
            		            requestEvent(null, result ,1);
            		            return;
            		         }
            				
            				try {
                                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                				mHelper.queryInventoryAsync(mGotInventoryListener);
            				} catch (IllegalStateException e) {
            					
            				}

            			}}
            		);
           		} catch (IllegalStateException e) {
           			
				}
            	break;
            default:
            	
            	// An unknown type returns a Japanese message naming the type instead of throwing.
            	rtnVal = FREObject.newObject(String.format("指定されたtype=%dの関数は使用できません。",functionType));
            	
            	return rtnVal;
            }
            return rtnVal;
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (IllegalStateException e) {
            e.printStackTrace();     
            errorMessage = e.getMessage();
        } catch (FRETypeMismatchException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (Exception e) {
            errorMessage = "Exception = " + e.getMessage();
        }

        // On any caught exception the message is logged and returned to AIR as a string; if
        // wrapping it fails too, null is returned.
        if (!errorMessage.equals("")) {
            Log.e(TAG,errorMessage);
        }
        try {
            if (!errorMessage.equals("")) {
                rtnVal = FREObject.newObject(errorMessage);
                return rtnVal;
            }
        } catch (Exception e) {
        }

        return null;
    }
    
	// Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
  	   
   	 	@Override
   	 	public void onQueryInventoryFinished(IabResult result,
   	 			Inventory inventory) {
   	 		// An inventory query failure is reported with stage code 2.
   	 		if (result.isFailure()) {
            	Log.e(TAG,"Query inventory failure.");
                Log.e(TAG,"Failed to query inventory: " + result);
     	        requestEvent(null, result ,2);
     	       }
            else{
               	mPurchaseMng = PurchaseManager.GetInstance();
     	         
                	if (mPurchaseMng != null)
                	{
                		// The product id is copied into the field so that requestEvent saves
                		// purchase data under it.
                		mProductId = mPurchaseMng.getProductId();
                	}
                	
                	String purchaseToken = "";
                	boolean mHasPurchase = false;
                	if (mPurchaseMng != null)
                	{
                		purchaseToken = mPurchaseMng.getTransactionData();
                    	//TransactionDataが存在しない場合は、何もしない。
                    	if(TextUtils.isEmpty(purchaseToken) == false)
                    	{
            	        	mHasPurchase = inventory.hasPurchase(purchaseToken);
                    	}
                	}
                	
                    if (mHasPurchase == true) {
                    	Purchase purchase = inventory.getPurchase(purchaseToken);
              	    	//Purchaseが存在するが、トークンが同じ場合は、アイテム消費を実行しない。
                		String inventoryToken = purchase.getToken();
                		String prevToken = mPurchaseMng.getPurchaseToken();
                		// A purchase is consumed only when its token differs from the saved
                		// purchase token. Otherwise, and also when no matching purchase exists, no
                		// event is sent.
                		if(inventoryToken.equals(prevToken) == false)
                		{
	                		try {
	                            // consume the item
	          	    			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	                		} catch (IllegalStateException e) {
	                			
	                		}
                		}
                    } else if (TextUtils.isEmpty(mProductId)== false) {
                    	//AIRのコンポーネントには直接イベントを発行しない。
                    }
   	 			}
   	 		}
   		};
   		
        // Callback for when a consume is finished
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                	if(mPurchaseMng != null)
                	{
                		//トランザクションデータを保存
            			//アイテム消費後は、商品トークンの情報を削除する。
            			mPurchaseMng.saveTransaction(purchase.getToken());
            			mPurchaseMng.saveTransaction("");
                	}
                } else {
                    Log.e(TAG,"Consume failure.");
                    Log.e(TAG,"Error while consuming: " + result);
                }
                requestEvent(purchase, result ,4);
            }
        };
        
    	private void requestEvent(Purchase purchase, IabResult result ,int code)
    	{
    		requestEvent(purchase, result, code, true);
    	}
        private void requestEvent(Purchase purchase, IabResult result ,int code ,boolean finishFlg)
    	{
    		String strHelperID = "none";
    		String purchaseData = "none";
    		String signature = "none";
    		String sku ="none";
    		
    		if(result != null)
    		{
	    		// The response code is shifted away from zero by the stage code times 100. For
	    		// example, response 7 at stage 4 gives 407, and -2 at stage 1 gives -102. A zero
	    		// response stays "0" whatever the stage.
	    		int rtnCode = result.getResponse();
				if(rtnCode > 0)
					rtnCode = rtnCode  + (code*100);
				else if (rtnCode < 0)
					rtnCode = rtnCode - (code*100);
				
				strHelperID = String.valueOf(rtnCode);
    		}
    	
    		if( purchase != null )
    		{
	    		purchaseData = purchase.getOriginalJson();
	    		signature = purchase.getSignature();
	    		sku = purchase.getSku();
    		}

    		// Payload is "helperId;json;signature;sku", with "none" for absent parts; a setup
    		// failure with response -2 yields "-102;none;none;none".
    		String halperData = String.format("%s;%s;%s;%s",strHelperID,purchaseData,signature, sku);

            PurchaseExtension.RequestEvent(halperData, "100");

            //購入情報を保存
			if( mPurchaseMng != null )
			{
				// The data is saved under mProductId, which still holds its earlier value,
				// initially "", when setup failed before any inventory query.
				mPurchaseMng.savePurchaseData(mProductId,strHelperID,purchaseData,signature);
			}
		}
    }
