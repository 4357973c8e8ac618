/*
 * Shows a non-cancelable, translucent loading dialog with its own layout, immersive full-screen
 * flags and three icons that blink in turn. Each icon's fade-in/fade-out animation starts the next
 * icon's animation halfway through, cycling through the icons. A label can be hidden, shown or
 * changed once the dialog has been created. A timeout built by setupDialog starts on each show, is
 * cancelled on dismiss, and if it runs out it opens AlertMessageActivity with the alert text and
 * listener name.
 */
package com.cyreren.tmark.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreren.tmark.AlertMessageActivity;
import com.cyreren.tmark.R;

public class CustomProgressDialog extends ProgressDialog{
	
	private TextView loadingtxt;
    private ImageView[] ims = new ImageView[3];
    private int cur_index = 0;
    private CountDownTimer countDown;
    private Animation.AnimationListener lis;
    private String activityName;
    
    /**
     * 90 seconds, in milliseconds.
     */
    public static final long DEFAULT_FINISH_TIME = 90000l;
    
    public CustomProgressDialog(Context context) {

    	super(context,R.style.AppTheme_PopUpTheme_Translucent_NoActionBar);
    	// The context must be an Activity, or the cast throws ClassCastException.
    	activityName = ((Activity) context).getClass().getName();
    	this.setCancelable(false);
    }
    
    public CustomProgressDialog(Context context,String listener) {

    	super(context,R.style.AppTheme_PopUpTheme_Translucent_NoActionBar);
    	activityName = ((Activity) context).getClass().getName();
    	this.setCancelable(false);
    }
    
    /**
     * loadingtxt is only set in onCreate, so these label methods throw if called before the dialog
     * is first shown.
     */
    public void HideLoadingText(){
    	loadingtxt.setText("");
    	loadingtxt.setVisibility(View.INVISIBLE);
    }
    
    public void ShowLoadingText(){
    	loadingtxt.setVisibility(View.VISIBLE);
    }
    
    public void UpdateLoadingText(String txt){
    	loadingtxt.setText(txt);
    }
    
    private void setupDialog(long finish, final String alertText, final String listener) {

        // The tick interval equals the total time, so onTick does nothing and only onFinish
        // matters, after finish milliseconds.
        countDown = new CountDownTimer(finish,finish) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {

            	
            	Log.d("PSP","dismissing dialog from " + activityName);
            	Intent it = new Intent(CustomProgressDialog.this.getContext(), AlertMessageActivity.class);
            	it.putExtra("msg",alertText);
            	it.putExtra("listener",listener);
            	CustomProgressDialog.this.getContext().startActivity(it);
            }
        };

        // Dismissing cancels the timer, so the alert only opens while the dialog is still up; this
        // replaces any dismiss listener set earlier.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                if (countDown != null) {
                    countDown.cancel();
                }

            }
        });

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.loading);
    	
    	getWindow().getDecorView().getRootView()
		.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
   	    
    	ims[0] = (ImageView)findViewById(R.id.ico_1);
		ims[1] = (ImageView)findViewById(R.id.ico_2);
		ims[2] = (ImageView)findViewById(R.id.ico_3);
		loadingtxt = (TextView)findViewById(R.id.loading_text);
		
		// This must be assigned before the first getAnimation call, because each animation
		// attaches the listener when it is created.
		lis = new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
				
			}

			// With a single reverse repeat, the repeat fires when the fade-in ends, so the next
			// icon starts fading in while the current one fades out.
			public void onAnimationRepeat(Animation anim) {
				getNextIco().startAnimation(getAnimation());
			}

			public void onAnimationEnd(Animation anim) {
			}
		};
		ims[0].startAnimation(getAnimation());
    }
    
    private Animation getAnimation(){
    	
    	// One blink is 500 ms fading in plus 500 ms fading out.
    	Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500); //You can manage the time of the blink with this parameter
		anim.setRepeatCount(1);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setAnimationListener(lis);
		return anim;
    }
    
    /**
     * Moves through the icons 0→1→2→0.
     */
    private ImageView getNextIco(){
    	cur_index++;
    	if(cur_index>=ims.length)
    		cur_index=0;
    	return ims[cur_index];
    }
   
    @Override
    public void show() {
    	// The first show triggers onCreate; the timer, if there is one, restarts on every show.
    	super.show();
    	if(countDown != null)
    		countDown.start();
    }
}
