/*
 * Process-wide singleton that shares purchase state between the extension and SupportActivity,
 * keeping it in two SharedPreferences files opened through the stored Activity. "purchaseInfo"
 * holds the last reported result as four strings plus the token of the last consumed purchase.
 * "transactionInfo" holds the product id of a purchase flow that has started but is not yet
 * consumed. Each store is opened lazily on first access, so setActivity must be called before any
 * getter or saver. Every write uses commit and cannot be rolled back.
 */
package com.android.inappbilling;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class PurchaseManager
{
    private static final String TAG = "PurchaseManager";
    /**
     * Created eagerly when the class loads, so GetInstance returns the same object to every
     * caller.
     */
    private static PurchaseManager instance = new PurchaseManager();
    private boolean mExtPlayFlag = false;
    /**
     * Product the next SupportActivity will try to buy; an empty string means it only checks
     * pending transactions.
     */
    String mProductId = "";
    Activity mActivity;
    SharedPreferences mSharedPrePurchaseInfo;
    private SharedPreferences mSharedPreTransactionInfo;
    
    public static PurchaseManager GetInstance()
    {
        return instance;
    }
    
    private PurchaseManager() {
        Log.d(TAG, "create Instance.");
    }

    public void setExtPlay()
    {
        mExtPlayFlag = true;
    }
    
    public boolean getExtPlayFlag()
    {
        return mExtPlayFlag;
    }
    
    public void setProductId(String productId)
    {
        mProductId = productId;
    }
    public String getProductId()
    {
        return mProductId;
    }
    
    public void setActivity(Activity activity)
    {
        mActivity = activity;
    }
    
    public void finisyActivity()
    {
        if( mActivity != null )
        {
            mActivity.finish();
        }
    }
    
    private void sharedPrePurchaseInfoInitialize()
    {
        if( mActivity != null )
        {
            // Mode 0 is Context.MODE_PRIVATE. While mActivity is null the field stays null.
            mSharedPrePurchaseInfo = mActivity.getSharedPreferences("purchaseInfo", 0);
        }
    }
    
    public boolean getIsPurchaseData()
    {
        String data = getPurchaseData();
        
        // An empty store yields ";;;", which is empty once the semicolons are removed, so this
        // returns false. Any single non-empty field makes it true.
        return !TextUtils.isEmpty(data.replace(";", ""));
    }
    
    public String getPurchaseData()
    {
        if( mSharedPrePurchaseInfo == null )
        {
            sharedPrePurchaseInfoInitialize();
        }
        
        String productId =  mSharedPrePurchaseInfo.getString("productId", "");
        String response =  mSharedPrePurchaseInfo.getString("response", "");
        String signedData =  mSharedPrePurchaseInfo.getString("signedData", "");
        String signature =  mSharedPrePurchaseInfo.getString("signature", "");
        // The order here is productId;response;signedData;signature. SupportActivity's event
        // string puts the response first and the product id last.
        String data = String.format("%s;%s;%s;%s", productId, response, signedData, signature);
        
        return data;
    }
    
    public void savePurchaseData(String productId, String response, String signedData, String signature)
    {
        if( mSharedPrePurchaseInfo == null )
        {
            sharedPrePurchaseInfoInitialize();
        }
        SharedPreferences.Editor ed = mSharedPrePurchaseInfo.edit();
        ed.putString("productId", productId);
        ed.putString("response", response);
        ed.putString("signedData", signedData);
        ed.putString("signature", signature);
        // commit writes synchronously and returns a success flag, which is ignored here.
        ed.commit();
    }
    
    /**
     * Clears by storing empty strings rather than removing the keys, so getPurchaseData returns
     * ";;;" afterwards.
     */
    public void crearPruchaseData()
    {
        savePurchaseData("", "", "", "");
    }
    
    public String getPurchaseToken()
    {
        if( mSharedPrePurchaseInfo == null )
        {
            sharedPrePurchaseInfoInitialize();
        }
        
        // Token of the last purchase SupportActivity consumed successfully; an empty string if
        // none has been saved.
        String token =  mSharedPrePurchaseInfo.getString("token", "");
        return token;
    }
    
    public void savePurchasdToken(String token)
    {
        if( mSharedPrePurchaseInfo == null )
        {
            sharedPrePurchaseInfoInitialize();
        }
        SharedPreferences.Editor ed = mSharedPrePurchaseInfo.edit();
        ed.putString("token", token);
        ed.commit();
    }
    
    private void sharedPreTransactionInitialize()
    {
        if( mActivity != null )
        {
            mSharedPreTransactionInfo = mActivity.getSharedPreferences("transactionInfo", 0);
        }
    }
    
    boolean getIsTransactionData()
    {
        String data = getTransactionData();
        
        return !TextUtils.isEmpty(data);
    }
    
    /**
     * Returns an empty string when no purchase flow is pending.
     */
    public String getTransactionData()
    {
        if( mSharedPreTransactionInfo == null )
        {
            sharedPreTransactionInitialize();
        }
        
        String productId =  mSharedPreTransactionInfo.getString("productId", "");
        return productId;
    }
    
    public void saveTransaction(String productId)
    {
        if( mSharedPreTransactionInfo == null )
        {
            sharedPreTransactionInitialize();
        }
        SharedPreferences.Editor ed = mSharedPreTransactionInfo.edit();
        ed.putString("productId", productId);
        ed.commit();
    }
    
    void clearTransaction()
    {
        // The empty string is the "no pending transaction" marker that SupportActivity checks with
        // TextUtils.isEmpty.
        saveTransaction("");
    }
}
