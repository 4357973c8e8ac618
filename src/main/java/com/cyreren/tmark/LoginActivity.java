/*
 * Fills the form from stored preferences, then registers every observer before anything is sent.
 * The guest-token observer runs or drops the one pending request. The LoginService observers send
 * each answer to the menu, the validation screen or an alert. Every button goes through formReady
 * where input is needed and then through sendWithGuestToken, which shows the progress dialog that
 * the observers later dismiss. The activity is registered on the EventBus from onCreate to
 * onDestroy, so WeChat answers reach onWeChatLoggedIn only while the screen exists.
 */
package com.cyreren.tmark;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyreren.tmark.event.EventBus;
import com.cyreren.tmark.event.WeChatLoggedInEvent;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.LoginService;
import com.cyreren.tmark.widget.CustomProgressDialog;
import com.squareup.otto.Subscribe;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * Login screen: e-mail and password, sign-up, password reset, CTF member card and WeChat. Every
 * request goes with a guest token, fetched first when the stored one has expired. With the
 * auto-login flag stored, the last login type runs again by itself.
 */
public class LoginActivity extends AbstractFullscreenActivity {

    private static final String SNS_TYPE = "wechat";

    /**
     * Static and reassigned in every onCreate, so it holds the box of the most recently created
     * login screen.
     */
    public static CheckBox cbAutoLoginFlag;

    private EditText emailView;
    private EditText passwordView;
    private LoginService loginService;
    private CustomProgressDialog progressDialog;
    private SharedPreferences sharedPref;
    // The request waiting for a fresh guest token
    private Runnable pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EventBus.getInstance().register(this);

        sharedPref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
        progressDialog = new CustomProgressDialog(this, "listenerNetwork");

        emailView = (EditText) findViewById(R.id.email);
        // Both fields start with the last stored e-mail and password.
        emailView.setText(sharedPref.getString(getString(R.string.key_email), ""));
        passwordView = (EditText) findViewById(R.id.password);
        passwordView.setText(sharedPref.getString(getString(R.string.key_password), ""));
        cbAutoLoginFlag = (CheckBox) findViewById(R.id.auto_login);
        boolean autoLogin = sharedPref.getBoolean(getString(R.string.key_auto_login_flag), false);
        cbAutoLoginFlag.setChecked(autoLogin);

        // This is registered before the auto-login below can ask for a token, so that answer
        // always has a receiver.
        tokenService.addRequestGuestTokenObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                // The request is cleared before it runs, so a request that needs a new token and
                // sets pendingRequest again is not wiped afterwards.
                Runnable request = pendingRequest;
                pendingRequest = null;
                if (request != null) {
                    request.run();
                }
            }

            @Override
            public void fail(Object result) {
                // On failure the waiting request is dropped, and the member has to press the
                // button again.
                pendingRequest = null;
                progressDialog.dismiss();
                buildAlert(getString(R.string.error_internet_access), getString(R.string.back), "setListener");
            }
        });

        loginService = new LoginService();
        loginService.getLoginObservable().addObserver(new LoginService.LoginObserver() {
            @Override
            public void loginSuccess() {
                saveAutoLoginFlag();
                TMarkApplication.isNativeLogin = true;
                // The flag is stored as a string: only "true", in any case, opens the menu. A
                // missing key defaults to "false" and leads to validation.
                boolean verified = Boolean.parseBoolean(sharedPref.getString(getString(R.string.key_is_verified), "false"));
                startActivity(new Intent(getApplicationContext(), verified ? MenuActivity.class : ValidationActivity.class));
            }

            @Override
            public void loginFail() {
                removeAutoLoginFlag();
                buildAlert(getString(R.string.error_login_fail), getString(R.string.back), "setListener");
            }

            @Override
            public void complete() {
                super.complete();
                progressDialog.dismiss();
            }
        });
        loginService.getSnsLoginObservable().addObserver(new LoginService.snsLoginObserver() {
            @Override
            public void loginSuccess() {
                // This observer has no complete callback, unlike the e-mail one, so each branch
                // dismisses the dialog itself.
                progressDialog.dismiss();
                saveAutoLoginFlag();
                // SNS logins mark the session as not native.
                TMarkApplication.isNativeLogin = false;
                startActivity(new Intent(getApplicationContext(), MenuActivity.class));
            }

            @Override
            public void loginFail() {
                progressDialog.dismiss();
                removeAutoLoginFlag();
                buildAlert(getString(R.string.error_login_fail), getString(R.string.back), "setListener");
            }
        });
        // Registration does not log in by itself, so success chains into login, and the login
        // observer then chooses between menu and validation.
        loginService.addRegisterObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                // An account has to be logged in before its e-mail address can be verified.
                loginService.login(emailView.getText().toString(), passwordView.getText().toString());
            }

            @Override
            public void fail(Object result) {
                // Only failure dismisses the dialog here; on success it stays up until the login
                // that follows reaches complete.
                progressDialog.dismiss();
                buildAlert(getString(R.string.txt_sign_up_fail), getString(R.string.back), "setListener");
            }
        });
        // Reset answers reuse the LoginObserver shape: loginSuccess means the server accepted the
        // reset.
        loginService.addResetPasswordObserver(new LoginService.LoginObserver() {
            @Override
            public void loginSuccess() {
                buildAlert(getString(R.string.txt_reset_password_success), getString(R.string.back), "setListener");
            }

            @Override
            public void loginFail() {
                buildAlert(getString(R.string.txt_reset_password_fail), getString(R.string.back), "setListener");
            }

            @Override
            public void complete() {
                super.complete();
                progressDialog.dismiss();
            }
        });

        // Auto-login first makes sure a guest token exists, like every other request.
        if (autoLogin) {
            sendWithGuestToken(new Runnable() {
                @Override
                public void run() {
                    autoLogin();
                }
            });
        }
    }

    /**
     * Logs in again the way the member last did.
     */
    private void autoLogin() {
        // The stored type picks the path; an empty or unknown type only hides the dialog.
        String loginType = sharedPref.getString(getString(R.string.key_login_type), "");
        if ("nativeLogin".equals(loginType)) {
            // Native login sends the stored credentials and leaves the dialog for the login
            // observer's complete to dismiss.
            loginService.login(sharedPref.getString(getString(R.string.key_email), ""),
                    sharedPref.getString(getString(R.string.key_password), ""));
            return;
        }
        // The other paths start a screen or WeChat rather than sending a request, so the dialog
        // shown by sendWithGuestToken is closed first.
        progressDialog.dismiss();
        if ("ctfLogin".equals(loginType)) {
            // The card screen is started here without the auto-login extra that ctfLogin passes.
            startActivity(new Intent(this, LoginCTFMemberActivity.class));
        } else if (SNS_TYPE.equals(loginType)) {
            weChatLogin(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate, so the bus stops calling into this destroyed
        // screen.
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. CLEAR_TOP brings back an existing
        // MainActivity and closes every activity above it; the Exit extra goes with it, and this
        // screen finishes as well.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Exit", true);
        startActivity(intent);
        finish();
    }

    /**
     * Runs the request at once while the guest token is valid, else after a new one arrives.
     */
    private void sendWithGuestToken(Runnable request) {
        // The dialog goes up before either branch, so the observers on both paths have to dismiss
        // it.
        progressDialog.show();
        if (tokenService.isGuestTokenExpired()) {
            // Only one request can wait: a second call before the token arrives replaces it and
            // asks for another token.
            pendingRequest = request;
            tokenService.requestGuestToken();
        } else {
            request.run();
        }
    }

    private void saveAutoLoginFlag() {
        // Only ever writes true, so an unticked box leaves any stored flag as it is; commit writes
        // before returning.
        if (cbAutoLoginFlag.isChecked()) {
            sharedPref.edit().putBoolean(getString(R.string.key_auto_login_flag), true).commit();
        }
    }

    /**
     * True when the form is filled in with a valid e-mail address, else it shows the alert.
     */
    private boolean formReady(boolean withPassword) {
        String email = emailView.getText().toString();
        String error = null;
        // Emptiness is checked before the format, so an empty e-mail always reports the
        // empty-input error; reset passes false because it needs only the address.
        if ("".equals(email) || (withPassword && "".equals(passwordView.getText().toString()))) {
            error = getString(R.string.error_input_empty);
        } else if (!MembershipInfo.isEmailValid(email)) {
            error = getString(R.string.error_invalid_email);
        }
        if (error != null) {
            buildAlert(error, getString(R.string.back), "setListener");
        }
        return error == null;
    }

    public void login(View view) {
        if (!formReady(true)) {
            return;
        }
        // The values are read now and captured, so edits made while a token is fetched do not
        // change the request.
        final String email = emailView.getText().toString();
        final String password = passwordView.getText().toString();
        sendWithGuestToken(new Runnable() {
            @Override
            public void run() {
                loginService.login(email, password);
            }
        });
    }

    public void signUp(View view) {
        if (!formReady(true)) {
            return;
        }
        final String email = emailView.getText().toString();
        final String password = passwordView.getText().toString();
        sendWithGuestToken(new Runnable() {
            @Override
            public void run() {
                // Sign-up sends the three remaining fields empty.
                loginService.register(email, password, "", "", "");
            }
        });
    }

    public void resetPassword(View view) {
        if (!formReady(false)) {
            return;
        }
        final String email = emailView.getText().toString();
        sendWithGuestToken(new Runnable() {
            @Override
            public void run() {
                loginService.resetPassword(email);
            }
        });
    }

    public void ctfLogin(View view) {
        Intent intent = new Intent(this, LoginCTFMemberActivity.class);
        // Passes the box's state to the card screen under the same key as the stored flag.
        intent.putExtra(getString(R.string.key_auto_login_flag), cbAutoLoginFlag.isChecked());
        startActivity(intent);
    }

    public void weChatLogin(View view) {
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope asks WeChat for the user's profile; the package name goes out
        // as state with the request.
        req.scope = "snsapi_userinfo";
        req.state = getPackageName();
        // The answer does not come back here; onWeChatLoggedIn receives it as a
        // WeChatLoggedInEvent from the EventBus.
        TMarkApplication.iwxapi.sendReq(req);
    }

    @Subscribe
    public void onWeChatLoggedIn(final WeChatLoggedInEvent event) {
        sendWithGuestToken(new Runnable() {
            @Override
            public void run() {
                loginService.snsLogin(event.get_open_id(), event.get_access_token(), SNS_TYPE);
            }
        });
    }
}
