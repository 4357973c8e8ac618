/*
 * Terms-and-conditions screen that shows the terms in a WebView and lets the user go on to login
 * only after ticking the agreement checkbox. The agreement is saved to shared preferences when
 * Next is pressed, so later visits show the terms read-only with a close button instead of the
 * buttons. backExit returns to the main screen.
 */
package com.cyreren.tmark;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TermsAndConditionsActivity extends AbstractFullscreenActivity
{

    private Button nextBtn;
    private SharedPreferences sharedPref;
    /**
     * Read once in onCreate; it decides between the read-only and the first-agreement layout.
     */
    private Boolean tncFlag;
    private SharedPreferences.Editor editor;
    private CheckBox tncAgree;
    private WebView tncContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        tncContent = (WebView) findViewById(R.id.tnc_content);
        WebSettings setting = tncContent.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        // Setting a WebViewClient makes links inside the terms open in this WebView instead of an
        // outside browser.
        tncContent.setWebViewClient(new WebViewClient() {
        });
        String url = getResources().getString(R.string.tnc_content);
        tncContent.loadUrl(url);
        tncContent.getSettings().setBuiltInZoomControls(true);
        tncContent.getSettings().setDisplayZoomControls(false);

        tncAgree = (CheckBox) findViewById(R.id.tnc_agreement);
        nextBtn = (Button) findViewById(R.id.next_button);

        sharedPref = this.getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
        editor = sharedPref.edit();
        tncFlag = sharedPref.getBoolean(this.getString(R.string.key_tnc_agree), false);

        new Paint();
        // Already agreed: show the terms read-only with a close button
        if(tncFlag) {
            tncAgree.setChecked(true);
            tncAgree.setEnabled(false);
            tncAgree.setAlpha(0.5f);
            LinearLayout btnSection = (LinearLayout) findViewById(R.id.btn_section);
            btnSection.setVisibility(View.GONE);
            ImageView closeBtn = (ImageView)findViewById(R.id.close_btn);
            closeBtn.setVisibility(View.VISIBLE);
        } else {
            // Until the box is ticked, Next stays dimmed and disabled; the checkbox listener below
            // turns it back on.
            nextBtn.setAlpha(0.5f);
            nextBtn.setEnabled(false);
        }

        // Keeps the Next button's state in step with the checkbox, so unticking it disables the
        // button again.
        tncAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(tncAgree.isChecked()) {
                    nextBtn.setAlpha(1f);
                    nextBtn.setEnabled(true);
                } else {
                    nextBtn.setAlpha(0.5f);
                    nextBtn.setEnabled(false);
                }
            }
        });
    }

    /**
     * Go to next page
     */
    public void next(View view){
        // The check is repeated here so the agreement is never saved unless the box is ticked.
        // commit writes it before the login screen opens.
        if(tncAgree.isChecked()) {
            editor.putBoolean(this.getString(R.string.key_tnc_agree), true);
            editor.commit();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            // Finishing removes the terms screen from the back stack, so Back from login does not
            // return here.
            finish();
        }
    }

    public void backExit(View view){
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and closes the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
