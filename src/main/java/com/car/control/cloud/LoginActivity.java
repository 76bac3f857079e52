/*
 * Presents the sign-in screen and routes each successful login into the main car-control screen.
 * Facebook login runs through the SDK's CallbackManager: the button starts a read-permission
 * login, onActivityResult forwards the result, and fbCallback either reads the current Profile or
 * falls back to an asynchronous Graph "me" request, then fills and commits the CloudSession
 * builder. Facebook success and the hidden logo-tap guest entry end in onWXLoginSuccess, which is
 * also the WXLoginHepler listener callback and runs enterMainAfterLogin on a worker thread using
 * the CarCloudService bound in onCreate. Account login and registration are delegated to
 * UserRegisterActivity, and a protocol dialog blocks first use until agreement is stored in shared
 * preferences.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.control.R;

import com.car.cloud.CloudStorage;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.CarControlApplication;
import com.car.control.util.ActivityUtil;
import com.car.control.wxapi.WXLoginHepler;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements WXLoginHepler.WXLoginListener {

    /**
     * Set by serviceConnection once binding completes and cleared on disconnect;
     * enterMainAfterLogin skips the onLogin notification while it is null.
     */
    private CarCloudService cloudService;

    private ProgressDialog wechatProgress;
    /**
     * Shown when the Facebook button is pressed and kept up while the Graph fallback runs;
     * dismissed on cancel, on error, after a Graph lookup that does not succeed, and in onDestroy.
     */
    private ProgressDialog facebookProgress;

    /**
     * Built once in onCreate; the back key shows it instead of finishing, so leaving this screen
     * goes through its confirm button.
     */
    private Dialog exitDialog;

    private SharedPreferences prefs;

    private View logoView;
    private View fbButton;
    private View wxButton;
    private View loginButton;
    private View registerButton;
    /**
     * Receives results routed from onActivityResult and dispatches them to fbCallback, which is
     * registered on it in onCreate.
     */
    private CallbackManager callbackManager;
    /**
     * Counts logo taps for guest entry; reset to zero only when the fifth tap fires, so taps
     * spread over any length of time still add up.
     */
    int clickCount = 0;

    FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onCancel() {
            Log.d("Car_LoginActivity", "onCancel");
            facebookProgress.dismiss();
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d("Car_LoginActivity", "onSuccess");

            // When no current Profile is available, the code below falls back to an asynchronous
            // Graph request instead.
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                CloudSession.SessionBuilder sessionBuilder = CloudSession.getSession();
                // reset clears any earlier session before the Facebook identity is written; the
                // token is left empty and the uid is the fixed prefix plus the Facebook id, e.g.
                // id 123 gives go:FB:123, and commit publishes the fields.
                sessionBuilder.reset();

                sessionBuilder.token = "";
                sessionBuilder.nickname = profile.getName();
                sessionBuilder.uid = "go:FB:" + profile.getId();
                // The avatar URI is requested at 150 by 150 pixels.
                sessionBuilder.avatarUrl = profile.getProfilePictureUri(150, 150).toString();
                Log.d("Car_LoginActivity", "uid: " + sessionBuilder.uid);
                sessionBuilder.commit();

                // Facebook success reuses the same entry path as WeChat login.
                onWXLoginSuccess();

                return;
            }

            // Keeps the progress visible while the Graph request runs; onCompleted dismisses it on
            // every path except success.
            facebookProgress.show();

            // No profile was returned, so request the user's fields from the Graph API
            final AccessToken accessToken = loginResult.getAccessToken();
            Log.d("Car_LoginActivity", "no profile return, accessToken=" + accessToken);
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            if (object != null) {
                                Log.d("Car_LoginActivity", "FacebookCallback GraphRequest onCompleted: " + object.toString());

                                // optString with a null fallback yields null for a missing key, so
                                // the id and name check below detects an incomplete response.
                                String id = object.optString("id", null);
                                String firstName = object.optString("first_name", null);
                                String middleName = object.optString("middle_name", null);
                                String lastName = object.optString("last_name", null);
                                String name = object.optString("name", null);
                                String link = object.optString("link", null);

                                // Both id and name are required to build a Profile; if either is
                                // missing the callback only dismisses the progress and does not
                                // log out, so the SDK login stays in place.
                                if (id != null && name != null) {
                                    Profile profile = new Profile(
                                            id,
                                            firstName,
                                            middleName,
                                            lastName,
                                            name,
                                            link != null ? Uri.parse(link) : null);
                                    // Storing it as the current profile means
                                    // Profile.getCurrentProfile returns it afterwards.
                                    Profile.setCurrentProfile(profile);

                                    CloudSession.SessionBuilder sessionBuilder = CloudSession.getSession();
                                    sessionBuilder.reset();

                                    sessionBuilder.token = "";
                                    sessionBuilder.nickname = profile.getName();
                                    sessionBuilder.uid = "go:FB:" + profile.getId();
                                    sessionBuilder.avatarUrl = profile.getProfilePictureUri(150, 150).toString();
                                    sessionBuilder.commit();

                                    onWXLoginSuccess();

                                    return;
                                }

                            } else {
                                // A null object means the request failed; logging out clears the
                                // SDK session so the next button press starts a fresh login.
                                Log.d("Car_LoginActivity", "still failed, response:" + response);
                                LoginManager.getInstance().logOut();
                            }

                            facebookProgress.dismiss();
                        }
                    });
            Bundle parameters = new Bundle();
            // Limits the Graph response to exactly the fields read in onCompleted.
            parameters.putString("fields", "id,first_name,middle_name,last_name,name,link");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onError(final FacebookException exception) {
            // Appends the message in parentheses only when it is non-empty, e.g. "onError:
            // (timeout)", otherwise logs a bare "onError: ".
            Log.d("Car_LoginActivity", "onError: " +
                    ((exception != null && exception.getMessage() != null && exception.getMessage().length() > 0) ? "(" + exception.getMessage() + ")" : ""));
            facebookProgress.dismiss();
            LoginManager.getInstance().logOut();
        }
    };

    /**
     * Set from the "auto_login" extra in onCreate and consumed once in onResume.
     */
    private boolean autoLogin = false;
    private Handler handler = new Handler();

    /**
     * Shows the agreement dialog whose HTML text holds two links; agreeing persists
     * SP_KEY_AGREE_PROTOCOL, so onCreate skips the dialog later, and notifies the application;
     * declining finishes this screen and broadcasts the finish action.
     */
    private void showProtocolDialog() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_protocol, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.tv);
        tv.setText(Html.fromHtml("根据相关政策规定，你需要先阅读并同意<big><a href=\"http://www.vendor.example/appstore/user_agreement_cn.html\">用户协议</a></big>和<big><a href=\"http://www.vendor.example/appstore/privacy_policy_cn.html\">隐私政策</a></big>后才能开始使用本软件"));
        // Rewires the HTML anchors so that tapping one triggers UrlClickSpan.
        linkifyUrls(tv);


        // setCancelable(false) keeps back presses and outside touches from dismissing it, so one
        // of the two buttons must be chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.tips)
                .setView(dialogView)
                .setPositiveButton(R.string.dvr_set_user_agreement_agree, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply writes asynchronously; the flag is read back only in onCreate.
                        prefs.edit().putBoolean("SP_KEY_AGREE_PROTOCOL", true).apply();
                        CarControlApplication.onProtocolAgreed();
                    }
                })
                .setNegativeButton(R.string.dvr_set_user_agreement_disagree, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        LoginActivity.this.sendBroadcast(new Intent("action_finish_carcontrol"));
                    }
                }).setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        // Every result is forwarded to the Facebook CallbackManager, which acts only on the login
        // requests it started.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; it opens the quit confirmation built in onCreate.
        exitDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Uses the application context's default preferences, the same store the protocol flag is
        // written to.
        prefs = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());

        logoView = this.findViewById(R.id.login_ca_logo);
        logoView.setClickable(true);
        logoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In restricted mode the logo ignores taps, so guest entry is unavailable there.
                if(ActivityUtil.isRestrictedMode(LoginActivity.this)){
                    return;
                }
                // Tapping the logo five times enters guest mode
                clickCount ++;
                // Taps three and four toast the running count as a hint; tap five starts the login
                // path and then sets guestMode, e.g. taps 1 and 2 are silent, 3 shows "3", 4 shows
                // "4", and 5 enters.
                if(clickCount>=3&&clickCount<5){
                    Toast.makeText(LoginActivity.this,""+clickCount,Toast.LENGTH_SHORT).show();
                }
                if(clickCount>=5){
                    onWXLoginSuccess();
                    clickCount = 0;
                    CloudSession.guestMode = true;
                    Toast.makeText(LoginActivity.this, "Guest mode", Toast.LENGTH_SHORT).show();
                }
            }
        });

        fbButton = this.findViewById(R.id.login_fb_button);
        fbButton.setClickable(true);
        fbButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                facebookProgress.show();

                // Clears the stored session before the SDK login, so a cancelled or failed attempt
                // leaves no earlier identity behind.
                CloudSession.getSession().reset();

                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,
                        Arrays.asList("public_profile"));
            }
        });

        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        // The callback is registered before any login can start, so onActivityResult has a handler
        // to deliver to.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, fbCallback);

        facebookProgress = new ProgressDialog(this);
        facebookProgress.setMessage(getString(R.string.msg_cloud_login_facebook));

        wechatProgress = new ProgressDialog(this);
        wechatProgress.setMessage(getString(R.string.msg_cloud_open_wechat));

        wxButton = this.findViewById(R.id.login_wx_button);
        // The WeChat button is hidden in every mode; restricted mode hides it again below.
        wxButton.setVisibility(View.GONE);

        loginButton = findViewById(R.id.login_button);
        loginButton.setClickable(true);
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // prepare is called before each launch of UserRegisterActivity; "login_only" set
                // to true opens it for sign-in, while the register button below omits the extra.
                UserRegisterActivity.prepare(LoginActivity.this);

                Intent i = new Intent(LoginActivity.this, UserRegisterActivity.class);
                i.putExtra("login_only", true);
                startActivity(i);
            }
        });

        registerButton = findViewById(R.id.register_button);
        registerButton.setClickable(true);
        registerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                UserRegisterActivity.prepare(LoginActivity.this);

                Intent i = new Intent(LoginActivity.this, UserRegisterActivity.class);
                startActivity(i);
            }
        });

        AlertDialog.Builder quitBuilder = new AlertDialog.Builder(this);
        quitBuilder.setTitle(R.string.quit_title);
        quitBuilder.setMessage(R.string.quit_message);
        // Confirming dismisses the dialog, finishes this screen and broadcasts
        // action_finish_carcontrol so other receivers can close too; the neutral button only
        // dismisses.
        quitBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                LoginActivity.this.sendBroadcast(new Intent("action_finish_carcontrol"));
            }
        });
        quitBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        exitDialog = quitBuilder.create();

        // Starting the service before binding keeps it running after this activity unbinds in
        // onDestroy.
        Intent intent = new Intent(this, CarCloudService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        Intent in = getIntent();
        autoLogin = in.getBooleanExtra("auto_login", false);

        // Restricted mode swaps the third-party login layout for llLogin2 and wires its own login
        // and register buttons, which launch UserRegisterActivity the same way as the default
        // ones.
        if(ActivityUtil.isRestrictedMode(this)){
            findViewById(R.id.login_wx_title).setVisibility(View.GONE);
            findViewById(R.id.login_wx_button).setVisibility(View.GONE);
            findViewById(R.id.login_fb_button).setVisibility(View.GONE);
            findViewById(R.id.llLogin).setVisibility(View.GONE);
            findViewById(R.id.llLogin2).setVisibility(View.VISIBLE);

            TextView loginButton2 = (TextView) findViewById(R.id.login_button2);
            loginButton2.setClickable(true);
            loginButton2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserRegisterActivity.prepare(LoginActivity.this);
                    Intent i = new Intent(LoginActivity.this, UserRegisterActivity.class);
                    i.putExtra("login_only", true);
                    startActivity(i);
                }
            });

            TextView registerButton2 = (TextView) findViewById(R.id.register_button2);
            registerButton2.setClickable(true);
            registerButton2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserRegisterActivity.prepare(LoginActivity.this);

                    Intent i = new Intent(LoginActivity.this, UserRegisterActivity.class);
                    startActivity(i);
                }
            });
        }

        // Checked last, after the screen is fully built; the dialog appears on every creation
        // until agreement has been saved.
        if (!prefs.getBoolean("SP_KEY_AGREE_PROTOCOL", false)) {
            showProtocolDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing keeps the dialog from outliving its window; unbinding matches the bindService
        // in onCreate.
        facebookProgress.dismiss();

        unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen hides any WeChat progress left showing.
        wechatProgress.dismiss();

        if (autoLogin) {
            // Cleared before posting so the automatic click happens once per launch rather than on
            // every resume; the click runs one second later on the main thread.
            autoLogin = false;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wxButton.performClick();
                }
            }, 1000);
        }
    }

    /**
     * Shared exit for successful logins, reached from the WeChat listener, from Facebook success
     * and from guest entry; it hands off to enterMainAfterLogin.
     */
    @Override
    public void onWXLoginSuccess() {
        Log.d("Car_LoginActivity", "onWXLoginSuccess: ");
        enterMainAfterLogin(wechatProgress);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cloudService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on CarCloudService returning its LocalBinder, which gives direct
            // access to the service object.
            cloudService = ((CarCloudService.LocalBinder) service).getService();
        }
    };

    /**
     * Same navigation as enterMainAfterLogin but run on the calling thread and without notifying
     * the service; BondActivity opens after finish when the cloud storage lists no devices.
     */
    public void enterMainScreen() {
        Intent i = new Intent(this, CarControlActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

        LoginActivity.this.sendBroadcast(new Intent("action_request_permission"));
        finish();

        CloudStorage cloudStorage = CloudSession.getCloudStorage();
        if (cloudStorage != null) {
            if (cloudStorage.getDevices().size() == 0) {
                // The account has no bonded devices yet, open the bonding screen
                i = new Intent(LoginActivity.this, BondActivity.class);
                startActivity(i);
            }
        }
    }

    /**
     * Copies the text into a SpannableStringBuilder and lays a UrlClickSpan over each URLSpan
     * whose target starts with "http", at the same start and end; returns early when the text is
     * not spannable or holds no URL spans.
     */
    private void linkifyUrls(TextView tv) {
        // A movement method that dispatches touches is needed for any ClickableSpan onClick to
        // fire.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = tv.getText();
        if (!(text instanceof Spannable)) {
            return;
        }
        int end = text.length();
        Spannable sp = (Spannable) tv.getText();
        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
        if (urls.length == 0) {
            return;
        }
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        for (URLSpan urlSpan : urls) {
            String url = urlSpan.getURL();
            // indexOf not equal to 0 skips any URL not beginning with "http", e.g. a mailto: link,
            // leaving it as a plain URLSpan.
            if (url.indexOf("http") != 0) {
                continue;
            }
            UrlClickSpan urlClickSpan = new UrlClickSpan(this, url);
            style.setSpan(urlClickSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        tv.setText(style);
    }

    /**
     * Tapping this span shows its URL in a long toast rather than opening it.
     */
    public class UrlClickSpan extends ClickableSpan {
        private Context context;
        private String url;

        public UrlClickSpan(Context context, String url) {
            this.context = context;
            this.url = url;
        }
        @Override
        public void onClick(View view) {
            Toast.makeText(context, url, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Runs on a new thread: notifies the bound service with the restricted-mode flag, then,
     * outside restricted mode, starts CarControlActivity, broadcasts the permission request,
     * finishes this screen and opens BondActivity if the account has no devices. In restricted
     * mode it stops after onLogin and leaves this screen open.
     */
    public void enterMainAfterLogin(final ProgressDialog dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null service skips onLogin, e.g. when login completes before
                // onServiceConnected has run.
                if(cloudService!=null){
                    if(ActivityUtil.isRestrictedMode(LoginActivity.this)){
                        cloudService.onLogin(true);
                    }else{
                        cloudService.onLogin(false);
                    }
                }
                if(ActivityUtil.isRestrictedMode(LoginActivity.this)){
                    return;
                }
                Intent i = new Intent(LoginActivity.this, CarControlActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

                LoginActivity.this.sendBroadcast(new Intent("action_request_permission"));
                finish();

                // Only a non-null storage reporting zero devices opens the bonding screen;
                // otherwise the main screen alone is shown.
                CloudStorage cloudStorage = CloudSession.getCloudStorage();
                if (cloudStorage != null) {
                    if (cloudStorage.getDevices().size() == 0) {
                        // The account has no bonded devices yet, open the bonding screen
                        i = new Intent(LoginActivity.this, BondActivity.class);
                        startActivity(i);
                    }
                }
            }
        }).start();
    }
}
