package ai.belvivia.android.app;

import ai.belvivia.android.model.User;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Keeps the signed-in user for the screens. setCurrentUser also saves the user in the app's
 * preferences, so fetchCurrentUser still finds it after the process was restarted.
 */
public class BelviVia extends Application {
    private static final String PREF_CURRENT_USER = "currentUser";

    private static BelviVia sInstance;
    private static User sCurrentUser;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // A new process has no user in memory yet; fetchCurrentUser reads the saved one.
        sCurrentUser = null;
    }

    /**
     * The user kept in memory, null before setCurrentUser or fetchCurrentUser in this process.
     */
    public static User getCurrentUser() {
        return sCurrentUser;
    }

    public static void setCurrentUser(User user) {
        sCurrentUser = user;
        getPreferences().edit().putString(PREF_CURRENT_USER, new Gson().toJson(user)).apply();
    }

    /**
     * Returns the user kept in memory, else the one saved by setCurrentUser (null if none), which
     * is then kept. Screens share one object, so counts they change show on the others.
     */
    public static User fetchCurrentUser() {
        if (sCurrentUser == null) {
            String json = getPreferences().getString(PREF_CURRENT_USER, null);
            sCurrentUser = new Gson().fromJson(json, User.class);
        }
        return sCurrentUser;
    }

    private static SharedPreferences getPreferences() {
        return sInstance.getSharedPreferences(sInstance.getPackageName(), Context.MODE_PRIVATE);
    }
}
