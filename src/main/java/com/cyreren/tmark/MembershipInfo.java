/*
 * Shows and edits a member profile: email, location, gender and date of birth. onCreate binds two
 * spinners to string-array resources. It registers one LoginService observer that fills the form
 * from the fetched profile and another that handles the save, and only then calls getProfile, so
 * the response has a listener. Location and gender travel as keys, mapped to spinner positions
 * through key arrays used in parallel with the display arrays. ok() checks the email, rewrites the
 * birthday text into the date-time form passed to editProfile, and shows the progress dialog that
 * the edit observer's complete() dismisses.
 */
package com.cyreren.tmark;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.LoginService;
import com.cyreren.tmark.widget.CustomDatePicker;
import com.cyreren.tmark.widget.CustomProgressDialog;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MembershipInfo extends AbstractFullscreenActivity {

    private Spinner locationSpr;
    private TextView dateOfBirthdayText;
    private TextView emailText;
    private Spinner genderSpr;
    private String gender;

    private LoginService loginService;
    private ProgressDialog progressDialog;
    private String dob;

    private int mYear;
    private int mMonth;
    private int mDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_info);
        progressDialog = new CustomProgressDialog(this);
        emailText = (TextView) findViewById(R.id.email);
        locationSpr = (Spinner) findViewById(R.id.location_sp);
        dateOfBirthdayText = (TextView) findViewById(R.id.dob);
        genderSpr = (Spinner) findViewById(R.id.gender_sp);

        ArrayAdapter<CharSequence> locationAdapter = ArrayAdapter.createFromResource(this,
                R.array.location_arrays, android.R.layout.simple_spinner_item);
        locationAdapter.setDropDownViewResource(R.layout.custom_spinner_dialog);
        locationSpr.setAdapter(locationAdapter);
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this,
                R.array.gender_arrays, android.R.layout.simple_spinner_item);
        genderAdapter.setDropDownViewResource(R.layout.custom_spinner_dialog);
        genderSpr.setAdapter(genderAdapter);
        dateOfBirthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        loginService = new LoginService();

        loginService.addGetMemberInfoObservable(new HttpObservable.HttpObserver() {

            @Override
            public void success(Object dataResult) {
                try {
                    int location_pos = 0;
                    int gender_pos = 0;
                    // The profile arrives as a map. Email is read first, so a missing email throws
                    // before any view is touched, and the catch only logs it.
                    Map<String, Object> jsonData = (Map<String, Object>) dataResult;

                    String email = jsonData.get("email").toString();
                    if (jsonData.get("location") != null) {
                        String lct = jsonData.get("location").toString();
                        String[] locations = getResources().getStringArray(R.array.location_key_arrays);
                        // indexOf gives the key's position in location_key_arrays, which is then
                        // used as the spinner position; a key not in the array gives -1.
                        location_pos = Arrays.asList(locations).indexOf(lct);
                    }
                    if (jsonData.get("dob") != null) {
                        dob = jsonData.get("dob").toString();
                        // A stored year of 1904 is shown as month and day only:
                        // "1904-05-17T00:00:00" displays "05-17", while "2001-05-17T00:00:00"
                        // displays "2001-05-17". Both branches need at least ten characters.
                        if(dob.substring(0,4).equals("1904")){
                            dateOfBirthdayText.setText(dob.substring(5, 10));
                        }else{
                            dateOfBirthdayText.setText(dob.substring(0, 10));
                        }
                    }else{
                        dateOfBirthdayText.setText(getResources().getString(R.string.date_of_birth));
                    }
                    if (jsonData.get("gender") != null) {
                        gender = jsonData.get("gender").toString();
                        String[] genders = getResources().getStringArray(R.array.gender_key_arrays);
                        gender_pos = Arrays.asList(genders).indexOf(gender);
                        Log.d("Gender Position", String.valueOf(gender_pos));
                    }

                    emailText.setText(email);
                    locationSpr.setSelection(location_pos);
                    genderSpr.setSelection(gender_pos);
                } catch (Exception ex) {
                    // Any exception is logged, and the fields not yet set keep their layout
                    // values.
                    Log.e("PSP", ex.toString(), ex);
                }
            }

            @Override
            public void fail(Object result) {
            }

            @Override
            public void complete() {
                super.complete();
                // Dismisses the progress dialog once the profile request completes.
                progressDialog.dismiss();
            }
        });

        loginService.addEditProfileObserver(new LoginService.LoginObserver() {

            @Override
            public void loginSuccess() {
                // A successful save closes the screen; a failure keeps it open behind an alert.
                finish();
            }

            @Override
            public void loginFail() {
                buildAlert(getString(R.string.err_txt_member_info_failed), getString(R.string.back), "setListener");
            }

            @Override
            public void complete() {
                super.complete();
                progressDialog.dismiss();
            }
        });

        loginService.getProfile();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        // With request code 10 and RESULT_OK, the returned "date" extra replaces the birthday
        // text; a cancel leaves it unchanged.
        if (request_code == 10) {
            if (result_code == RESULT_OK) {
                dateOfBirthdayText.setText(data.getStringExtra("date"));
            }
        }
    }

    public void ok(View view) {
        String email = emailText.getText().toString();
        dob = dateOfBirthdayText.getText().toString();
        // This first takes the spinner's display text, or empty when the first item is selected;
        // the valid-email branch below overwrites it with the matching key.
        gender = (genderSpr.getSelectedItemPosition() > 0) ? genderSpr.getSelectedItem().toString() : "";


        // Only text that starts like a date is sent. "2001-05-17" passes the four-digit test and
        // becomes "2001-05-17T00:00:00". "05-17" passes the two-digits-dash-two-digits test, is
        // shorter than nine characters and becomes "1904-05-17T00:00:00". Text of four characters
        // or fewer, or matching neither test, sends null.
        if (dob.length() > 4 && (dob.substring(0, 4).matches("\\d+(?:\\.\\d+)?") || dob.substring(0, 5).matches("(\\d{2}+[-]+\\d{2})"))) {
            if (dob.length() < 9) {
                dob = "1904-" + dob;
            }
            dob += "T00:00:00";
        } else {
            dob = null;
        }

        if (!isEmailValid(email)) {
            buildAlert(getString(R.string.error_invalid_email), getString(R.string.back), "setListener");
        } else {

            // The spinner position indexes the key arrays directly, so each key array must be at
            // least as long as its spinner's list.
            String location = getResources().getStringArray(R.array.location_key_arrays)[locationSpr.getSelectedItemPosition()];
            gender = getResources().getStringArray(R.array.gender_key_arrays)[genderSpr.getSelectedItemPosition()];
            loginService.editProfile(email, dob, gender, location);
            progressDialog.show();
        }
    }

    public void cancel(View view) {
        // The canceled result is set before going back, so a caller waiting for a result gets
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    public void changePassword(View view) {
        Intent intent = new Intent(this, ChangePassword.class);
        startActivity(intent);
    }

    public void showDatePickerDialog() {
        Intent intent = new Intent(this, CustomDatePicker.class);
        // The current field text goes to the picker as the "dob" extra.
        intent.putExtra("dob", dateOfBirthdayText.getText().toString());
        // The picked date comes back in onActivityResult as the "date" extra.
        startActivityForResult(intent, CustomDatePicker.REQUEST_CODE);
        Log.d("dob", dateOfBirthdayText.getText().toString());
    }

    /**
     * Validate email
     */
    public static boolean isEmailValid(String email) {
        String regExpn = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }
}
