// Stand-in for the Facebook sign-in SDK (com.facebook.login): starts sign-in. There is no sign-in
// service here, so a login ends, on the main looper, as a cancelled login delivered through the
// callback manager to the registered FacebookCallback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        // A manager not made by CallbackManager.Factory fails the cast below with
        // ClassCastException; the real SDK throws FacebookException.
        callbackManager = manager;
        ((CallbackManagerImpl) manager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(new FacebookException("login result without an access token"));
                        }
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final CallbackManager manager = callbackManager;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (manager != null) {
                manager.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });
    }

    public void logOut() {
        // Only the profile is cleared; the real logOut also clears the current access token.
        Profile.setCurrentProfile(null);
    }
}
