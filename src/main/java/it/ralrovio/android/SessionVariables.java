/*
 * Wraps the private session SharedPreferences file to store and read the user's name, email,
 * cookie, numeric id and thumbnail filename. One lazily created instance is shared across callers.
 * Every setter and remover writes synchronously with commit, and each getter returns null when its
 * value is absent. A user counts as logged in only when both the id and the cookie are stored.
 */
package it.ralrovio.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionVariables {

    private static SessionVariables singleton;

    private SharedPreferences preferences;

    private SessionVariables(Context context) {
        this.preferences = context.getSharedPreferences(Constants.SHARED_PREFERENCES_SESSION_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call only. Later calls ignore their context argument and
     * return the same object, which still holds the preferences obtained from the first context.
     */
    public static SessionVariables singleton(Context context) {

        if (SessionVariables.singleton == null)
            singleton = new SessionVariables(context);

        return singleton;
    }

    /**
     * Both the id and the cookie must be present. Removing either one makes this return false.
     */
    public boolean isUserLogged() {
        return getUserId() != null && getCookie() != null;
    }

    public void removeUsername() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(Constants.SHARED_PREFERENCES_USERNAME);
        // commit saves synchronously, so the calling thread waits until the preference file is
        // written. The other setters and removers follow the same pattern.
        editor.commit();
    }
    public void removeEmail() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(Constants.SHARED_PREFERENCES_EMAIL);
        editor.commit();
    }
    public void removeCookie() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(Constants.SHARED_PREFERENCES_COOKIE);
        editor.commit();
    }
    public void removeUserId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(Constants.SHARED_PREFERENCES_USER_ID);
        editor.commit();
    }
    public void removeThumb_filename() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(Constants.SHARED_PREFERENCES_THUMB_FILENAME);
        editor.commit();
    }
    public void setUsername(String username) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.SHARED_PREFERENCES_USERNAME, username);
        editor.commit();
    }
    public void setEmail(String email) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.SHARED_PREFERENCES_EMAIL, email);
        editor.commit();
    }
    public void setCookie(String cookie) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.SHARED_PREFERENCES_COOKIE, cookie);
        editor.commit();
    }
    public void setThumb_filename(String thumb_filename) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.SHARED_PREFERENCES_THUMB_FILENAME, thumb_filename);
        editor.commit();
    }
    /**
     * putInt takes a primitive int, so passing null throws NullPointerException when it is
     * unboxed. Storing -1 reads back as null from getUserId.
     */
    public void setUserId(Integer userId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Constants.SHARED_PREFERENCES_USER_ID, userId);
        editor.commit();
    }

    public String getUsername() {return preferences.getString(Constants.SHARED_PREFERENCES_USERNAME, null);}

    public String getEmail() {return preferences.getString(Constants.SHARED_PREFERENCES_EMAIL, null);}

    public String getCookie() {return preferences.getString(Constants.SHARED_PREFERENCES_COOKIE, null);}

    /**
     * -1 marks a missing id. An absent key and a stored -1 both return null; for example, after
     * removeUserId, getUserId() returns null and isUserLogged() returns false.
     */
    public Integer getUserId() {int userIdRetVal = preferences.getInt(Constants.SHARED_PREFERENCES_USER_ID, -1);return userIdRetVal==-1? null : userIdRetVal;}

    public String getThumb_filename() {return preferences.getString(Constants.SHARED_PREFERENCES_THUMB_FILENAME, null);}
}
