/*
 * Keeps a process-wide sender ID and three push-notification toggles. The toggles are loaded from
 * a private preferences file on first initialization, and all three are written back on every
 * change. An Initialize overload, from either an activity or the GCM service, must run before any
 * setter, because saving needs the preferences handle that Initialize sets.
 */
package com.valtavo;

import air.jp.boi.cryptract.GCMIntentService;

import android.app.Activity;
import android.content.SharedPreferences;

public class ExtensionDataManager {

	private static ExtensionDataManager instance = new ExtensionDataManager();
	private String mSenderId;
	
	private boolean mUsePushLeague;
	private boolean mUsePushVenus;
	private boolean mUsePushMission;

	/**
	 * Prevents reloading: whichever Initialize overload runs first wins, and later calls change
	 * nothing.
	 */
	private boolean mFirstFlag = false;
	
	private SharedPreferences mSp;
	
	private ExtensionDataManager(){
		// Empty until SetSenderId runs; it is never written to the preferences.
		mSenderId = "";
	}
	
	public void Initialize(Activity act){
		if(!mFirstFlag){
	    	mSp = act.getSharedPreferences("pushsetting", Activity.MODE_PRIVATE);
		    // Missing keys default to false, so a fresh install starts with all three toggles off.
		    mUsePushLeague = mSp.getBoolean("league", false);
		    mUsePushVenus = mSp.getBoolean("venus", false);
		    mUsePushMission = mSp.getBoolean("mission", false);
		    
		    mFirstFlag = true;
		}
	}
	
	public void Initialize(GCMIntentService service){
		if(!mFirstFlag){
	    	mSp = service.getApplicationContext().getSharedPreferences("pushsetting", Activity.MODE_PRIVATE);
		    mUsePushLeague = mSp.getBoolean("league", false);
		    mUsePushVenus = mSp.getBoolean("venus", false);
		    mUsePushMission = mSp.getBoolean("mission", false);
		    
		    mFirstFlag = true;
		}
	}

	public static ExtensionDataManager GetInstance(){
		return instance;
	}
	
	public void SetSenderId(String id){
		mSenderId = id;
	}
	
	public String GetSenderId(){
		return mSenderId;
	}
	
	public void SetUsePushFlag(boolean league,boolean venus,boolean mission){
		mUsePushLeague = league;
		mUsePushVenus = venus;
		mUsePushMission = mission;
		saveSetting();
	}
	
	private void saveSetting(){
	    SharedPreferences.Editor ed = mSp.edit();
        ed.putBoolean("league", mUsePushLeague);
        ed.putBoolean("venus", mUsePushVenus);
        ed.putBoolean("mission", mUsePushMission);
        // commit writes synchronously, so the values are stored by the time a setter returns.
        ed.commit();
	}
	
	public void SetUsePushLeague(boolean flag){
		mUsePushLeague = flag;
		saveSetting();		
	}
	
	public void SetUsePushVenus(boolean flag){
		mUsePushVenus = flag;
		saveSetting();
	}
	
	public void SetUsePushMission(boolean flag){
		mUsePushMission = flag;
		saveSetting();
	}
	
	public boolean GetUsePushLeague(){
		return mUsePushLeague;
	}

	public boolean GetUsePushVenus(){
		return mUsePushVenus;
	}
	
	public boolean GetUsePushMission(){
		return mUsePushMission;
	}

	public void dispose(){
	}
}
