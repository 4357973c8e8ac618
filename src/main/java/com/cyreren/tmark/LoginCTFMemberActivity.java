/*
 * Shows a login form for a card number and password, prefilled from saved preferences, and passes
 * what the user enters to LoginService.ctfLogin. The outcome comes back through an observer
 * registered in onCreate. On success it may save the auto-login flag and then opens MenuActivity.
 * On failure it removes the auto-login flag and shows an alert, and on completion it hides the
 * progress dialog. onResume can request a new guest token and, when the saved auto-login flag is
 * set, logs in with the saved card number and password, so the observers must be in place before
 * onResume starts any request.
 */
package com.cyreren.tmark;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.LoginService;
import com.cyreren.tmark.widget.CustomProgressDialog;

public class LoginCTFMemberActivity extends AbstractFullscreenActivity {

    private LoginService loginService;
    private EditText cardNoView;
    private EditText passwordView;
    /**
     * Filled only from preferences in onCreate and used by auto-login in onResume; attemptLogin
     * uses local copies, so typed values never reach these fields.
     */
    private String cardNo;
    private String password;

    private CustomProgressDialog progressDialog;

    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ctfmember);

        sharedPref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
        cardNo = sharedPref.getString(getString(R.string.key_ctf_card), "");
        password = sharedPref.getString(getString(R.string.key_ctf_password), "");

        // Progress dialog shown while network requests run
        progressDialog = new CustomProgressDialog(this, "listenerNetwork");

        // Set up the login form.
        cardNoView = (EditText) findViewById(R.id.cardNo);
        // The empty string is the default when nothing is saved, so only a non-empty saved value
        // prefills the field.
        if(!"".equals(cardNo)){
            cardNoView.setText(cardNo);
        }
        passwordView = (EditText) findViewById(R.id.password);
        if(!"".equals(password)){
            passwordView.setText(password);
        }
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The IME action or Enter on the password field submits the form; returning true
                // consumes the event so the keyboard does not handle it again.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button ctfMemberSignInButton = (Button) findViewById(R.id.send_button);
        ctfMemberSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        loginService = new LoginService();
        loginService.getLoginObservable().addObserver(new LoginService.LoginObserver() {
            @Override
            public void loginSuccess() {
                // Only a launch intent that carries the auto-login extra persists the flag, which
                // makes later onResume calls log in automatically; commit writes synchronously
                // before the next screen starts.
                boolean autologin = getIntent().getBooleanExtra(getString(R.string.key_auto_login_flag), false);
                if (autologin) {
                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(getString(R.string.key_auto_login_flag), true);
                    editor.commit();
                }
                Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                // The static flag is set to false before MenuActivity starts, so that screen reads
                // the value for this kind of login.
                TMarkApplication.isNativeLogin = false;
                startActivity(intent);
            }

            @Override
            public void loginFail() {
                removeAutoLoginFlag();
                buildAlert(getString(R.string.error_login_fail), getString(R.string.back), "setListener");
            }

            @Override
            public void complete() {
                progressDialog.dismiss();
            }
        });
        // Guest token results are ignored here; the observer only hides the dialog that onResume
        // showed for the request.
        tokenService.addRequestGuestTokenObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void fail(Object result) {
            }

            @Override
            public void complete() {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (tokenService.isGuestTokenExpired()) {
            progressDialog.show();
            tokenService.requestGuestToken();
        }

        // This is the persisted flag, not the intent extra, so a single earlier success with the
        // extra keeps auto-login on across launches.
        boolean autoLogin = sharedPref.getBoolean(getString(R.string.key_auto_login_flag), false);
        if (autoLogin) {
            progressDialog.show();
            // Logs in with the saved values read in onCreate, not with whatever is currently in
            // the form.
            loginService.ctfLogin(cardNo, password);
        }
    }

    private void attemptLogin() {
        // Reset errors.
        cardNoView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        String cardNo = cardNoView.getText().toString();
        String password = passwordView.getText().toString();

        // Only exactly empty input is rejected; a value of spaces passes and is sent as typed.
        if("".equals(cardNo) || "".equals(password)){
            buildAlert(getString(R.string.error_input_empty), getString(R.string.back), "setListener");
        } else {
            loginService.ctfLogin(cardNo, password);
        }
    }
}
