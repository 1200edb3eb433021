/*
 * Keeps the user's default timer settings in a private SharedPreferences file, reached through one
 * lazily created shared instance. Time settings are stored as separate minutes and seconds int
 * keys, and the getters rebuild a Time from them. Plain integer settings are stored under a single
 * key. Each setter opens an editor, writes or removes its keys, and commits before returning. Each
 * getter falls back to a hardcoded default when its key is absent, and the isXSaved methods let
 * callers tell a stored value from that fallback.
 */
package it.ralrovio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import it.ralrovio.android.timer.Time;

public class UserVariables {

	/**
	 * Created on the first call to singleton(Context) and returned unchanged by every later call.
	 */
	static private UserVariables singleton;
	private SharedPreferences preferences;

	/**
	 * Only the context passed on the first call is used to open the preferences file, because
	 * later calls return the cached instance without reading their context.
	 */
	static public UserVariables singleton(Context context) {
		if (singleton == null) {
			singleton = new UserVariables(context);
		}
		return singleton;
	}
	private UserVariables(Context context) {
		// Only the SharedPreferences handle is kept, not the Context itself.
		this.preferences = context.getSharedPreferences(Constants.SHARED_PREFERENCES_SESSION_NAME,Context.MODE_PRIVATE);
	}
	/**
	 * Only minutes and seconds are stored, so the getter rebuilds the Time with 0 as its third
	 * argument whatever the original held.
	 */
	public void setDefaultDeveloperTime(Time time) {
		Editor editor=preferences.edit();
		editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_DEVELOPER_MINUTES,time.getMinutes());
		editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_DEVELOPER_SECONDS,time.getSeconds());
		// commit writes synchronously, so a getter called right after this sees the new values.
		editor.commit();
	}
	public void setDefaultStopTime(Time time) {
		Editor editor=preferences.edit();
		editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_STOP_MINUTES,time.getMinutes());
		editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_STOP_SECONDS,time.getSeconds());
		editor.commit();
	}
	public void setDefaultFixTime(Time time) {
		Editor editor=preferences.edit();
		editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_FIX_MINUTES,time.getMinutes());
		editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_FIX_SECONDS,time.getSeconds());
		editor.commit();
	}
	/**
	 * A null time removes both keys, so isDefaultPreWashTimeSaved then returns false and the
	 * getter falls back to 2 minutes 0 seconds.
	 */
	public void setDefaultPreWashTime(Time time) {
		Editor editor=preferences.edit();
		if(time!=null){
			editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_PRE_WASH_MINUTES,time.getMinutes());
			editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_PRE_WASH_SECONDS,time.getSeconds());
		}else{
			editor.remove(Constants.SHARED_PREFERENCES_DEFAULT_PRE_WASH_MINUTES);
			editor.remove(Constants.SHARED_PREFERENCES_DEFAULT_PRE_WASH_SECONDS);
		}
		editor.commit();
	}
	/**
	 * Only minutes are kept, so a Time of 30 minutes 45 seconds is read back as 30 minutes 0
	 * seconds.
	 */
	public void setDefaultWashTime(Time time) {
		Editor editor=preferences.edit();
		if(time!=null){
			editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_WASH_MINUTES,time.getMinutes());
		}else{
			editor.remove(Constants.SHARED_PREFERENCES_DEFAULT_WASH_MINUTES);
		}
		editor.commit();
	}
	/**
	 * Uses the same pattern as the nullable time setters: null removes the key instead of storing
	 * a value.
	 */
	public void setDefaultSectionsAutostartWaitTime(Integer time) {
		Editor editor=preferences.edit();
		if(time!=null){
			editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_SECTION_AUTOSTART_WAIT_TIME,time);
		}else{
			editor.remove(Constants.SHARED_PREFERENCES_DEFAULT_SECTION_AUTOSTART_WAIT_TIME);
		}
		editor.commit();
	}
	public void setDefaultImminentEndNoticeTime(Integer time) {
		Editor editor=preferences.edit();
		if(time!=null){
			editor.putInt(Constants.SHARED_PREFERENCES_DEFAULT_IMMINENT_END_NOTICE_TIME,time);
		}else{
			editor.remove(Constants.SHARED_PREFERENCES_DEFAULT_IMMINENT_END_NOTICE_TIME);
		}
		editor.commit();
	}
	/**
	 * Each key falls back on its own, so stored minutes with no stored seconds still read seconds
	 * as 0; with nothing saved the result is 10 minutes 0 seconds.
	 */
	public Time getDefaultDeveloperTime(){
		int min=preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_DEVELOPER_MINUTES, 10);
		int sec=preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_DEVELOPER_SECONDS,0);
		return new Time(min,sec,0);
	}
	public Time getDefaultStopTime(){
		int min=preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_STOP_MINUTES, 1);
		int sec=preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_STOP_SECONDS,0);
		return new Time(min,sec,0);
	}
	public Time getDefaultFixTime(){
		int min=preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_FIX_MINUTES, 3);
		int sec=preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_FIX_SECONDS,0);
		return new Time(min,sec,0);
	}
	/**
	 * Checks only the minutes key, which setDefaultPreWashTime always writes or removes together
	 * with the seconds key.
	 */
	public boolean isDefaultPreWashTimeSaved(){
		return preferences.contains(Constants.SHARED_PREFERENCES_DEFAULT_PRE_WASH_MINUTES);
	}
	public Time getDefaultPreWashTime(){
		int min=preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_PRE_WASH_MINUTES, 2);
		int sec=preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_PRE_WASH_SECONDS,0);
		return new Time(min,sec,0);
	}
	public boolean isDefaultWashTimeSaved(){
		return preferences.contains(Constants.SHARED_PREFERENCES_DEFAULT_WASH_MINUTES);
	}
	public Time getDefaultWashTime(){
		int min=preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_WASH_MINUTES, 30);
		return new Time(min,0,0);
	}
	public boolean isDefaultSectionsAutostartSaved(){
		return preferences.contains(Constants.SHARED_PREFERENCES_DEFAULT_SECTION_AUTOSTART_WAIT_TIME);
	}
	/**
	 * Returns 10 when nothing is saved, so callers need isDefaultSectionsAutostartSaved to tell a
	 * saved 10 from the fallback.
	 */
	public Integer getDefaultSectionsAutostartWaitTime(){
		return preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_SECTION_AUTOSTART_WAIT_TIME,10);
	}
	public boolean isDefaultImminentEndNoticeSaved(){
		return preferences.contains(Constants.SHARED_PREFERENCES_DEFAULT_IMMINENT_END_NOTICE_TIME);
	}
	public Integer getDefaultImminentEndNoticeTime(){
		return preferences.getInt(Constants.SHARED_PREFERENCES_DEFAULT_IMMINENT_END_NOTICE_TIME,10);
	}
	
}
