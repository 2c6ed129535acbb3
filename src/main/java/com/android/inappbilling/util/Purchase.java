/*
 * Keeps the store's JSON text and signature as given and pulls out productId and purchaseToken
 * once, in the constructor. A missing field becomes an empty string through optString, while text
 * that is not a JSON object throws JSONException. The helper keys inventories by the SKU and
 * consumes by the token.
 */
package com.android.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the store reports it: its JSON data and the store's signature of that data.
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;
    
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }
    
    public String getSku()
    {
        return mSku;
    }
    
    public String getToken()
    {
        return mToken;
    }
    
    public String getOriginalJson()
    {
        return mOriginalJson;
    }
    
    public String getSignature()
    {
        return mSignature;
    }
    
    @Override
    public String toString()
    {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
