/*
 * Base activity for the app's screens: it sets up a custom action bar, hides the system bars for
 * an immersive look and keeps the session alive. onCreate builds the action bar and a TokenService
 * whose refresh failure with HTTP 401 logs the user out. onResume hides the bars again and asks
 * for a fresh token when the current one has expired. Subclasses call super.onCreate before
 * setContentView, may call setupView to let taps on the window toggle the bars, and reuse the
 * shared helpers for alerts, logout and checking scanned JSON.
 */
package com.cyreren.tmark;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.TokenService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFullscreenActivity extends AppCompatActivity {
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int UI_ANIMATION_DELAY = 100;
    private TextView actionBarTitle;

    private final Handler mHideHandler = new Handler();
    protected TokenService tokenService;
    /**
     * Last JSON object parsed by isJSONValid; it is reset to null when the text is not an object.
     */
    private JSONObject jResult;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Flips the system bars based on mVisible, which hide and show keep in step with the flags
     * they set.
     */
    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe reveals them only
     * briefly and does not clear these flags.
     */
    private void hide() {
        mVisible = false;
        getWindow().getDecorView().getRootView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Keeps the layout flags, so the content stays laid out full screen while the bars come
        // back over it and the layout does not jump.
        getWindow().getDecorView().getRootView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;
    }

    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
                hide();
            return false;
        }
    };
    /**
     * True while the system bars are shown; it starts true in onCreate and again in setupView.
     */
    private boolean mVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and before subclasses call setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        mVisible = true;

        if (getSupportActionBar()!=null){
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // The custom view takes the place of the standard home and title, which are turned off
            // above.
            View customActionBarView = this.getLayoutInflater().inflate(R.layout.actionbar, null);
            actionBar.setCustomView(customActionBarView,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT));
            // The custom view's parent is the support Toolbar; zeroing its insets and padding lets
            // the custom bar span the full width.
            Toolbar parent =(Toolbar) customActionBarView.getParent();
            parent.setContentInsetsAbsolute(0, 0);
            parent.setPadding(0, 0, 0, 0);

            actionBarTitle = (TextView) customActionBarView.findViewById(R.id.action_bar_title);
            actionBarTitle.setText(getTitle());
            // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actionBarTitle.setLetterSpacing((float)0.1);
            }
        }

        tokenService = new TokenService(this);

        tokenService.addRequestFreshTokenObservable(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void fail(Object result) {
                // Failure results carry the HTTP status under responseCode; only a 401
                // (Unauthorized) ends the session, and every other failure is ignored here.
                Map<String,Object> map = (Map<String,Object>)result;
                int responseCode = (int)map.get("responseCode");
                if(responseCode == 401){
                    logout(null);
                }
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_control);
        int count = 0;
        if(layout!=null){
            Log.d("ImageButton count",String.valueOf(layout.getChildCount()));

            for (int i=0;i<layout.getChildCount();i++){
                View child = layout.getChildAt(i);
                if(child.getVisibility()==View.VISIBLE){
                    count++;
                }
            }

            layout.getChildAt(count);
        }

        super.onPostCreate(savedInstanceState);
    }

    protected void setupView() {
        mVisible = true;
        getWindow().getDecorView().getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bars are hidden again each time the screen comes back to the foreground, because the
        // system can show them while the screen is away.
        hide();
        // A token is refreshed only once it has expired; the outcome reaches the observer
        // registered in onCreate.
        if(tokenService.isAccessTokenExpired()){
            tokenService.requestFreshToken();
        }
    }

    public void OpenMenu(View view) {
        Intent open = new Intent(this, MenuActivity.class);
        startActivity(open);
        // Finishing removes this screen, so pressing back in the menu does not return here.
        finish();
    }

    public void back(View view) {
        onBackPressed();
    }

    /**
     * Removes only the auto-login key and leaves the rest of the preference file; commit writes
     * synchronously.
     */
    protected void removeAutoLoginFlag(){
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_name),MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(getString(R.string.key_auto_login_flag));
        editor.commit();
    }

    protected void buildAlert(String msg, String btn_text, String listener) {

        Intent messageBox = new Intent(this, AlertMessageActivity.class);

        messageBox.putExtra("msg", msg);
        messageBox.putExtra("btn_text", btn_text);
        messageBox.putExtra("listener", listener);
        startActivity(messageBox);
    }

    /**
     * Same as buildAlert, but started for a result under ALERT_REQUEST_CODE so the caller's
     * onActivityResult can react to how the alert closed.
     */
    protected void buildAlert4Result(String msg, String btn_text, String listener) {

        Intent messageBox = new Intent(this, AlertMessageActivity.class);

        messageBox.putExtra("msg", msg);
        messageBox.putExtra("btn_text", btn_text);
        messageBox.putExtra("listener", listener);
        startActivityForResult(messageBox, AlertMessageActivity.ALERT_REQUEST_CODE);
    }

    /**
     * Takes a View so it can serve as a layout click handler; the 401 handler passes null, which
     * is never read.
     */
    public void logout(View v){
        SharedPreferences sharedPreferences =
                getApplicationContext()
                        .getSharedPreferences("com.cyreren.tmark.service.MyCollectionLoad", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Both preference files are cleared in full, which drops the stored collection data and
        // every saved login setting.
        editor.clear();
        editor.commit();
        SharedPreferences sharedPref =
                getApplicationContext()
                        .getSharedPreferences(getApplicationContext().getString(R.string.preference_name), MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();
        TMarkApplication.logout();
        Intent goLogin = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TOP removes the activities above an existing LoginActivity in the task; finish
        // removes this one, and the override swaps in a fade-out exit animation.
        goLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goLogin);
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Returns true only for a JSON object that holds uhf_uid, store_id and product_client_code. A
     * JSON array parses but still yields false, because jResult is then null. Text that is neither
     * returns false at once. For example, {"uhf_uid":1,"store_id":2,"product_client_code":3} gives
     * true, while {"uhf_uid":1} gives false.
     */
    public boolean isJSONValid(String test) {
        boolean isJsonValid = true;
        try {
            jResult = new JSONObject(test);
        } catch (JSONException ex) {
            // not a JSON object, so no earlier result may be checked below
            jResult = null;
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        if(jResult!=null&&jResult.has("uhf_uid")&&jResult.has("store_id")&&jResult.has("product_client_code"))
            isJsonValid = true;
        else
            isJsonValid = false;

        return isJsonValid;
    }


}
