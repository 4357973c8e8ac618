/*
 * Account verification screen where the user enters a code, submits it, or asks for a new one.
 * Both actions show a progress dialog and call LoginService, whose observers, registered in
 * onCreate, show the result alerts and dismiss the dialog. An OK result from the alert opens
 * MenuActivity and closes this screen, while Back logs the user out.
 */
package com.cyreren.tmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyreren.tmark.service.LoginService;
import com.cyreren.tmark.widget.CustomProgressDialog;

public class ValidationActivity extends AbstractFullscreenActivity {

    /**
     * Its two observers must be registered before submit or resend run, which onCreate does.
     */
    private LoginService loginService;
    private EditText vCodeText;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);
        progressDialog = new CustomProgressDialog(this);

        vCodeText = (EditText) findViewById(R.id.validation_code);

        loginService = new LoginService();
        loginService.addValidationObserver(new LoginService.LoginObserver() {
            @Override
            public void loginSuccess() {
                buildAlert4Result(getString(R.string.success_verify), null, "listener4Success");
            }

            @Override
            public void loginFail() {
                buildAlert(getString(R.string.fail_verify),getString(R.string.back),"setListener");
            }

            @Override
            public void complete() {
                // Dismisses the progress dialog that submit shows.
                super.complete();
                progressDialog.dismiss();
            }
        });
        loginService.addResendObserver(new LoginService.LoginObserver() {
            @Override
            public void loginSuccess() {
                buildAlert(getString(R.string.resend_finish), null, "setListener");
            }

            @Override
            public void loginFail() {

            }

            @Override
            public void complete() {
                // Dismisses the progress dialog that resend shows.
                super.complete();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful alert result moves on to MenuActivity and closes this screen.
        if(requestCode == AlertMessageActivity.ALERT_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            Intent intent = new Intent(this,MenuActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        // Back does not just close the screen; it runs logout, passing the window's root view as
        // the View argument.
        logout(getWindow().getDecorView());
    }

    public void submit(View view){
        // The code is sent exactly as typed, with no trimming and no empty check.
        String vCode = vCodeText.getText().toString();
        // The dialog is shown before the request, and the observer's complete callback hides it.
        progressDialog.show();
        loginService.validation(vCode);
    }

    public void resend(View view){
        progressDialog.show();
        loginService.resendVerifyCode();
    }
}
