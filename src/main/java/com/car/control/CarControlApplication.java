/*
 * Sets up process-wide state when the app starts: the static instance, app storage, and a private
 * receiver that notes when the login screen has asked for permissions. The protocol agreement
 * stored in default shared preferences gates everything else. When it is already stored,
 * onProtocolAgreed runs at once: it creates the storage dirs, starts the LAN recorder search and
 * creates the data-card manager. The card listener then schedules a fresh card check on the main
 * thread after each finished card action.
 */
package com.car.control;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.control.cloud.CloudSession;
import com.car.control.cloud.DataCardManager;
import com.car.control.dvr.DeviceManager;

public class CarControlApplication extends Application {

    private static final String TAG = "CarSvc_Application";

    /**
     * Set first thing in onCreate; onProtocolAgreed reads it, so it must not run before onCreate.
     */
    private static CarControlApplication instance;

    /** LoginActivity asked for the main screen's permissions; the main screen requests them once it is up. */
    public static boolean permissionsAsked = false;

    public static CarControlApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppStorage.init(this);
        // LoginActivity sends this right after starting the main screen, before that screen exists.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app can
                // set the flag.
                permissionsAsked = true;
            }
        }, new IntentFilter("action_request_permission"), Context.RECEIVER_NOT_EXPORTED);
        // LoginActivity records the agreement; later starts go on without asking again.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SP_KEY_AGREE_PROTOCOL", false)) {
            onProtocolAgreed();
        }
    }

    /**
     * Starts what may run only once the user has agreed: the storage dirs, the search for recorders
     * on the LAN (every screen that talks to the recorder uses it) and the data-card check,
     * which looks again at the current device's card after its refresh interval once a card
     * notice is done with.
     */
    public static void onProtocolAgreed() {
        Log.d(TAG, "onProtocolAgreed");
        AppStorage.initDirs();
        DeviceManager.getInstance().startSearch(instance);
        // A main-looper handler, so the delayed card check runs on the main thread whichever
        // thread calls onCardActionDone; the account is read when the check runs, not when it is
        // scheduled.
        final Handler handler = new Handler(Looper.getMainLooper());
        DataCardManager.create(instance, new DataCardManager.CardActionListener() {
            @Override
            public void onCardActionDone() {
                final DataCardManager manager = DataCardManager.getInstance();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manager.onCardUpdate(0, CloudSession.getInstance().account);
                    }
                }, manager.getRefreshInterval());
            }
        });
    }
}
