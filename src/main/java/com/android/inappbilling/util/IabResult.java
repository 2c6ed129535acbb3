package com.android.inappbilling.util;

// The outcome of a billing operation: the store's response code (0 is success) or one of the
// helper's own negative codes, and a message.
public class IabResult
{
    private final int mResponse;
    private final String mMessage;
    
    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }
    
    public int getResponse()
    {
        return mResponse;
    }
    
    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
    
    public boolean isFailure()
    {
        return !isSuccess();
    }
    
    @Override
    public String toString()
    {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
