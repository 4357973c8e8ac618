/*
 * Reads the two password fields and refuses the request with an alert when either is empty.
 * Otherwise it shows the progress dialog and hands both strings to the LoginService built in
 * onCreate. The change-password observer registered there answers: success finishes the activity,
 * failure shows an alert, and complete dismisses the dialog in both cases. onCreate must run
 * before ok, since ok uses the views, the dialog and the service that onCreate sets up.
 */
package com.cyreren.tmark;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyreren.tmark.service.LoginService;
import com.cyreren.tmark.widget.CustomProgressDialog;

/**
 * Changes the member's password: the current one and the new one. Success closes the screen.
 */
public class ChangePassword extends AbstractFullscreenActivity {

    private EditText passwordView;
    private EditText newPasswordView;
    private LoginService loginService;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        progressDialog = new CustomProgressDialog(this);

        passwordView = (EditText) findViewById(R.id.password);
        newPasswordView = (EditText) findViewById(R.id.new_password);

        loginService = new LoginService();
        loginService.addChangePasswordObserver(new LoginService.LoginObserver() {
            @Override
            public void loginSuccess() {
                finish();
            }

            @Override
            public void loginFail() {
                buildAlert(getString(R.string.txt_change_password_fail), getString(R.string.back), "setListener");
            }

            @Override
            public void complete() {
                // Keeps the base observer's complete behaviour, then hides the dialog that ok
                // showed.
                super.complete();
                progressDialog.dismiss();
            }
        });
    }

    public void ok(View view) {
        String password = passwordView.getText().toString();
        String newPassword = newPasswordView.getText().toString();
        // Only exactly empty strings are refused; a field holding only spaces is sent as it is.
        if ("".equals(password) || "".equals(newPassword)) {
            buildAlert(getString(R.string.error_input_empty), getString(R.string.back), "setListener");
        } else {
            progressDialog.show();
            loginService.changePassword(password, newPassword);
        }
    }

    public void cancel(View view) {
        onBackPressed();
    }
}
