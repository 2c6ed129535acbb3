/*
 * Converts values between the AIR side and Java; a value of another type is logged and read as
 * null (or false).
 */
package com.zalvolio;

import android.util.Log;

import com.adobe.fre.FREObject;

public class Conversions {

    private static final String TAG = "Conversions";

    public static String AirToJava_String(FREObject value) {
        try {
            return value.getAsString();
        } catch (Exception e) {
            Log.e(TAG, "AirToJava_String: " + e);
            return null;
        }
    }

    public static boolean AirToJava_Boolean(FREObject value) {
        try {
            return value.getAsBool();
        } catch (Exception e) {
            Log.e(TAG, "AirToJava_Boolean: " + e);
            return false;
        }
    }

    public static FREObject JavaToAir_Boolean(boolean value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            Log.e(TAG, "JavaToAir_Boolean: " + e);
            return null;
        }
    }
}
