/*
 * Menu screen that opens the app's other screens and switches the UI language. onCreate hides the
 * membership button unless TMarkApplication.isNativeLogin is set. It checks the radio button that
 * matches the current locale and remembers it in rButton. Picking another language applies it at
 * once and asks for confirmation. onActivityResult then either schedules a relaunch of
 * MainActivity and ends the process, or rechecks rButton to undo the choice. Back and the close
 * button both ask before quitting, and a yes ends the whole process.
 */
package com.cyreren.tmark;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyreren.tmark.widget.CustomProgressDialog;

import java.util.Locale;

public class MenuActivity extends AbstractFullscreenActivity {

    protected ImageButton closeBtn;
    protected Button mySelectionBtn;
    protected Button myCollectionBtn;
    protected Button membershipInfoBtn;
    protected Button nfcAuthorizationBtn;
    protected Button autoUpdateBtn;
    protected Button logoutBtn;
    protected RadioGroup rgLang;
    private RadioButton rButton;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        progressDialog = new CustomProgressDialog(this);
        progressDialog.dismiss();

        closeBtn = (ImageButton)findViewById(R.id.close_btn);
        mySelectionBtn = (Button)findViewById(R.id.my_selection_btn);
        myCollectionBtn = (Button)findViewById(R.id.my_collection_btn);
        membershipInfoBtn = (Button)findViewById(R.id.member_info_btn);
        nfcAuthorizationBtn = (Button)findViewById(R.id.authorization_btn);
        autoUpdateBtn = (Button)findViewById(R.id.auto_update_btn);
        logoutBtn = (Button)findViewById(R.id.logout_btn);

        if(TMarkApplication.isNativeLogin==false) {
            membershipInfoBtn.setVisibility(View.GONE);
        }

        Locale locale = TMarkApplication.getLocale();
        // English is matched by language alone and Simplified Chinese by the full zh_CN locale;
        // every other locale falls back to the zh_tw button.
        if (Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
            RadioButton r = (RadioButton)findViewById(R.id.radio_lang_en);
            r.setChecked(true);
            rButton = r;

        } else {
            if(Locale.SIMPLIFIED_CHINESE.equals(locale)) {
                RadioButton r = (RadioButton)findViewById(R.id.radio_lang_zh_cn);
                r.setChecked(true);
                rButton = r;
            }
            else {
                RadioButton r = (RadioButton)findViewById(R.id.radio_lang_zh_tw);
                r.setChecked(true);
                rButton = r;

            }
        }

        // The listener is attached after the initial setChecked, so checking the current language
        // on start calls neither setLocale nor the prompt.
        rgLang = (RadioGroup) findViewById(R.id.rg_lang);
        rgLang.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.radio_lang_en:
                        // The locale changes before the user confirms. A cancel rechecks rButton,
                        // which runs this switch again and applies the locale of rButton's button.
                        TMarkApplication.setLocale(Locale.ENGLISH);
                        break;
                    case R.id.radio_lang_zh_tw:
                        TMarkApplication.setLocale(Locale.TAIWAN);
                        break;
                    case R.id.radio_lang_zh_cn:
                        TMarkApplication.setLocale(Locale.CHINA);
                        break;
                    default:
                        break;
                }

                // Comparing with rButton skips the prompt when the check returns to the starting
                // button, as happens on the cancel path in onActivityResult.
                if(checkedId!=rButton.getId()) {

                    Intent intent = new Intent(MenuActivity.this, AlertMessageActivity.class);
                    intent.putExtra("msg", getString(R.string.msg_update_lang));
                    intent.putExtra("listener", "replaceWithYesNo");
                    startActivityForResult(intent, 21);
                }

            }

        });

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

        // Hide NFC authorization on devices without an NFC adapter
        if (adapter == null) {
            nfcAuthorizationBtn.setVisibility(View.GONE);
        }
    }

    private void TestFunctions(){
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
        String memberId = sharedPref.getString(getString(R.string.key_member_id), "");
    }

    public void closeMenu(View view){
        // Goes through the overridden onBackPressed, so the close button also asks before
        // quitting.
        onBackPressed();
    }

    public void mySelection(View v){
        Intent intent = new Intent(this, MySelectionActivity.class);
        startActivity(intent);
    }

    public void myCollection(View v){
        SharedPreferences sharedPref = getSharedPreferences("com.cyreren.tmark.service.MyCollectionLoad",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPref.edit();
        editor.putBoolean("mycollection-loadfrommenu",true);
        // commit() writes synchronously, so the flag is stored before MyCollectionActivity starts.
        editor.commit();
        Intent intent = new Intent(this, MyCollectionActivity.class);
        startActivity(intent);
    }

    public void membershipInfo(View v){
        Intent intent = new Intent(this, MembershipInfo.class);
        startActivity(intent);
    }

    public void nfcAuthorization(View v){
        Intent intent = new Intent(this, ScanQRCodeAuthorizationActivity.class);
        startActivity(intent);
    }

    public void autoUpdateAlert(View v){
        Intent intent = new Intent(this, AutoUpdateAlert.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the menu directly; it opens a yes/no quit prompt instead of calling
        // super.
        buildAlert4Result(getString(R.string.txt_confirm_quit), null, "replaceWithYesNo");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == AlertMessageActivity.ALERT_REQUEST_CODE){
            if (resultCode == RESULT_OK) {
                // finishAffinity closes this task's activities, then System.exit(0) ends the
                // process.
                finishAffinity();
                System.exit(0);
            }
        }
        else if (requestCode == 21) {
            if (resultCode == RESULT_OK) {

                // Schedule a restart of the app so the new language takes effect
                Context context = getApplicationContext();
                Intent mStartActivity = new Intent(context, MainActivity.class);
                int mPendingIntentId = 123456;
                // FLAG_CANCEL_CURRENT drops any earlier pending intent with this request id before
                // creating the new one.
                PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The alarm fires about 100 ms from now, after the exit below has ended the
                // process, and launches MainActivity.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);

                finishAffinity();
                System.exit(0);
            }
            else if (resultCode == RESULT_CANCELED) {
                // Rechecking the starting button fires the change listener, which restores that
                // button's locale without prompting again.
                rButton.setChecked(true);
            }
        }
    }

}
