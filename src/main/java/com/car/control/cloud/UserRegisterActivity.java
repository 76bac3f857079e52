/*
 * Shows a phone and password form, plus a nickname field when registering, and posts it to the
 * account API's /login or /register on a worker thread. A successful answer replaces the stored
 * session with the returned token, nickname, uid and avatar. The screen passed to prepare() is
 * then told through its login listener; if that screen is gone or cannot listen, the main screen
 * opens in a new task instead. A failed answer shows the API's err text and re-enables the submit
 * button.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.wxapi.WXLoginHepler;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Logs in (extra "login_only") or registers a phone account against the account API. Success
 * commits the session and hands on to the screen that called prepare(), which opens the main
 * screen; the error text the API gives is shown otherwise.
 */
public class UserRegisterActivity extends BaseActivity {

    private static final String TAG = "Car_UserRegisterActivity";

    /**
     * Held weakly so this static field does not keep a finished caller alive; it stays empty until
     * prepare is called.
     */
    private static WeakReference<Activity> caller = new WeakReference<>(null);

    private boolean loginOnly;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText nicknameEdit;
    private TextView errorText;
    private View submitButton;

    /** Remembers the screen that opens this one; it is told when the login is done. */
    public static void prepare(Activity activity) {
        caller = new WeakReference<>(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);
        // Chooses the endpoint and hides the nickname field; registering is the default.
        loginOnly = getIntent().getBooleanExtra("login_only", false);
        setTitle(loginOnly ? R.string.login_title : R.string.register_title);

        phoneEdit = (EditText) findViewById(R.id.register_phone);
        passwordEdit = (EditText) findViewById(R.id.register_password);
        nicknameEdit = (EditText) findViewById(R.id.register_nickname);
        errorText = (TextView) findViewById(R.id.register_error);
        submitButton = findViewById(R.id.register_submit);
        nicknameEdit.setVisibility(loginOnly ? View.GONE : View.VISIBLE);
        ((TextView) submitButton).setText(loginOnly ? R.string.login_title : R.string.register_title);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        final String phone = phoneEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString();
        final String nickname = nicknameEdit.getText().toString().trim();
        errorText.setText("");
        // Only phone and password are required; spaces around the phone are trimmed, while the
        // password is sent exactly as typed.
        if (phone.isEmpty() || password.isEmpty()) {
            errorText.setText(R.string.register_missing_fields);
            return;
        }
        // Stays disabled until onAnswer, so a second tap cannot send a parallel request.
        submitButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty nickname is sent as the phone number.
                JSONObject body = new JSONObject(java.util.Map.of("phone", phone, "password", password,
                        "nickname", nickname.isEmpty() ? phone : nickname));
                final JSONObject answer = CloudSession.callAccountApi(loginOnly ? "/login" : "/register", body);
                Log.d(TAG, "submit: ret=" + answer.optInt("ret", -1));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAnswer(answer);
                    }
                });
            }
        }).start();
    }

    private void onAnswer(JSONObject answer) {
        submitButton.setEnabled(true);
        if (answer.optInt("ret", -1) != 0) {
            errorText.setText(answer.optString("err"));
            return;
        }
        CloudSession.SessionBuilder session = CloudSession.getSession();
        // reset wipes the previous identity and closes any previous account's storage before the
        // new identity is committed and loaded.
        session.reset();
        session.token = answer.optString("token");
        session.nickname = answer.optString("nickname");
        session.uid = answer.optString("uid");
        session.avatarUrl = answer.optString("avatar");
        session.commit();

        // If the caller was collected, is finishing or does not implement the listener, the main
        // screen opens instead.
        Activity activity = caller.get();
        if (activity instanceof WXLoginHepler.WXLoginListener && !activity.isFinishing()) {
            ((WXLoginHepler.WXLoginListener) activity).onWXLoginSuccess();
        } else {
            Intent i = new Intent(this, CarControlActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        finish();
    }
}
