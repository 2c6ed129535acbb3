/*
 * Receives string commands from the AIR side and turns them into Firebase Cloud Messaging calls,
 * answering either through the return value or later through dispatched events. Each call resolves
 * the command name against the private enum, opens on first use the shared preferences store that
 * the messaging service also writes to, and routes to a helper. Messages and refreshed tokens that
 * arrived while no AIR context existed are read from those preferences, dispatched, and then
 * cleared, so a second read finds nothing. Asynchronous results from token and topic requests come
 * back as event payloads joined with "|||".
 */
package com.zalvolio.firebase.fcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvolio.Conversions;

import syvaVik.ExConsts;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirCommand implements FREFunction {
    /**
     * Refreshed from the context on every call before any helper runs, so dialogs are built on the
     * current activity.
     */
    private Activity _activity;
    /**
     * Opened once on the first call and reused; it names the same store that the messaging service
     * fills when no AIR context exists.
     */
    private SharedPreferences _prefs;

    /**
     * Set once the demo dialog has been shown, while isDialogClicked is set when its OK button is
     * pressed.
     */
    private boolean isDialogCalled = false;
    private boolean isDialogClicked = false;

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        // The first argument is always the command name; commands that take a value read it from
        // the second argument.
        String sdata = Conversions.AirToJava_String(freObjects[0]);
        FREObject data = null;
        _activity = freContext.getActivity();

        if (_prefs == null){
            _prefs = _activity.getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }

        // valueOf needs the exact enum constant name: an unknown string throws
        // IllegalArgumentException and a null one throws NullPointerException, both before any
        // command runs.
        switch (commands.valueOf(sdata)) {
            case isTestVersion:
                showTestVersionDialog();
                break;

            case getDataMessagesStack:

                // The stored value is a JSON array of data maps; "[]" is the default when nothing
                // was ever queued, which dispatches nothing.
                dispatchStack(_prefs.getString(ExConsts.KEY_DATA_MSG, "[]"));
                
                // clear the stack after dispatching
                _prefs.edit().putString(ExConsts.KEY_DATA_MSG, "[]").apply();
                break;
            case getInstanceId:
                getInstanceId();
                break;
            case checkIfTokenRefreshed:
                checkIfTokenRefreshed();
                break;
            case subscribeToTopic:
                subscribeToTopic(Conversions.AirToJava_String(freObjects[1]));
                break;
            case unsubscribeFromTopic:
                unsubscribeFromTopic(Conversions.AirToJava_String(freObjects[1]));
                break;
            case setAutoInitEnabled:
                FirebaseMessaging.getInstance().setAutoInitEnabled(Conversions.AirToJava_Boolean(freObjects[1]));
                break;
            case getAutoInitEnabled:
                // Only this command returns a value; every other branch leaves data null and
                // reports, if at all, through dispatched events.
                data = Conversions.JavaToAir_Boolean(FirebaseMessaging.getInstance().isAutoInitEnabled());
                break;
        }


        return data;
    }

    /**
     * The dialog appears only when no demo extension is present and this extension's name is not
     * registered; being non-cancelable, it can be closed only with its OK button.
     */
    private void showTestVersionDialog() {
        // shows a demo notice when the extension is not registered
        if (!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne()
                && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setTitle("DEMO ANE!");
            dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    isDialogClicked = true;
                }
            });
            AlertDialog myAlert = dialogBuilder.create();
            myAlert.show();
            isDialogCalled = true;
        }
    }


    /**
     * Asks Firebase for the instance id asynchronously and returns at once; the result arrives on
     * ON_TOKEN as "token|||" plus the token, or as "error|||" plus the exception message on
     * failure, so the AIR side must split on "|||" and check the first part.
     */
    private void getInstanceId() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        MyExtension.toDispatch(ExConsts.ON_TOKEN, "token|||" + instanceIdResult.getToken());
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.toDispatch(ExConsts.ON_TOKEN, "error|||" + e.getMessage());
                    }
                });
    }

    /**
     * Delivers a token that the messaging service stored while no AIR context existed. The flag is
     * cleared after dispatch, so repeated calls send the stored token once per refresh, and
     * nothing is sent while the flag is false.
     */
    private void checkIfTokenRefreshed(){
        if(_prefs.getBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, false)){
            MyExtension.toDispatch(ExConsts.TOKEN_REFRESHED, _prefs.getString(ExConsts.KEY_TOKEN, "this def value will always be overriden by the real token."));
            _prefs.edit().putBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, false).apply();
        }
    }

    /**
     * The result arrives on ON_UNSUBSCRIBE as the topic followed by "|||true" or "|||false"; the
     * topic is captured as final so the callback can report which request finished, e.g.
     * "news|||true".
     */
    private void unsubscribeFromTopic(final String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            MyExtension.toDispatch(ExConsts.ON_UNSUBSCRIBE, topic + "|||true");
                        } else {
                            MyExtension.toDispatch(ExConsts.ON_UNSUBSCRIBE, topic + "|||false");
                        }
                    }
                });
    }

    /**
     * Mirrors unsubscribeFromTopic but reports on ON_SUBSCRIBE, e.g. "news|||false" when the
     * subscription task fails.
     */
    private void subscribeToTopic(final String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            MyExtension.toDispatch(ExConsts.ON_SUBSCRIBE, topic + "|||true");
                        } else {
                            MyExtension.toDispatch(ExConsts.ON_SUBSCRIBE, topic + "|||false");
                        }
                    }
                });
    }

    /**
     * Each array element is sent as its own ON_MESSAGE event, in stored order, matching the
     * payload shape of live messages. If the string is not a JSON array, or an element is not an
     * object, the exception is traced and elements already sent stay sent; the caller still clears
     * the stack afterwards.
     */
    public void dispatchStack(String stack){
        try {
            JSONArray json = new JSONArray(stack);
            for(int i=0; i<json.length(); i++){
                JSONObject obj = json.getJSONObject(i);
                MyExtension.toDispatch(ExConsts.ON_MESSAGE, obj.toString());
            }

        } catch (Exception e) {
            toTrace(e.getMessage());
        }
    }

    /**
     * Routes log lines through the shared tracing helper, tagged with the extension name and this
     * class's simple name.
     */
    private void toTrace(String msg){
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), msg);
    }

    /**
     * Constant names must match the strings the AIR side sends exactly, since call resolves them
     * with valueOf.
     */
    private enum commands {
        isTestVersion,
        getDataMessagesStack,
        getInstanceId,
        checkIfTokenRefreshed,
        subscribeToTopic,
        unsubscribeFromTopic,
        setAutoInitEnabled,
        getAutoInitEnabled
    }
}
