/*
 * Shows a message screen with one button or a yes/no pair, set up entirely from the launching
 * intent. KEY_MSG supplies the text, KEY_BTN_TEXT an optional label, and KEY_LISTENER chooses
 * which handler method onCreate calls. Each handler sets an activity result and then goes back,
 * finishes, or opens MainActivity or MenuActivity. The two update modes instead open a chooser
 * that sends the user to a store or a website link.
 */
package com.cyreren.tmark;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AlertMessageActivity extends AbstractFullscreenActivity {
	
	public static final int ALERT_REQUEST_CODE = 20;
	
	/**
	 * Intent extra keys that callers fill and onCreate reads.
	 */
	public static final String KEY_LISTENER ="listener";
	public static final String KEY_MSG ="msg";
	public static final String KEY_BTN_TEXT ="btn_text";
	
	/**
	 * Values a caller may put under KEY_LISTENER; each one is matched by a case in onCreate's
	 * switch.
	 */
	public static final String LISTENER_OK = "listener4Success";
	public static final String LISTENER_CANCEL = "setListener";
	
	public static final String LISTENER_NOT_READ ="setIsRead2false";
	public static final String LISTENER_B2MENU ="back2menu";
	public static final String LISTENER_2BTN ="replaceWithYesNo";
	public static final String LISTENER_NETWORK ="listenerNetwork";
	public static final String LISTENER_MENU_NETWORK ="listenerMenuNetwork";
	public static final String FORCE_UPDATE ="forceUpdate";
	public static final String OPTIONAL_UPDATE ="optional update";
	
	private TextView alertMsgContent;
	private Button btn_no;
	private Button btn_only_one;
	private Button btn_yes;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_message);

		alertMsgContent = (TextView) findViewById(R.id.alert_msg_content);
		
		btn_only_one = (Button)findViewById(R.id.btn_one_only);
		btn_no = (Button)findViewById(R.id.btn_no);
		btn_yes = (Button)findViewById(R.id.btn_yes);
		
		Intent intent = getIntent();
		String msg = intent.getStringExtra(KEY_MSG);
		String btn_text = intent.getStringExtra(KEY_BTN_TEXT);
		String listener = intent.getStringExtra(KEY_LISTENER);
		
		Log.d("Result",""+msg);
		alertMsgContent.setText(msg);
		
		// Without this extra the label from the layout stays, and forceUpdate later replaces the
		// label anyway.
		if(btn_text != null){
			btn_only_one.setText(btn_text);
		}
		
		switch (listener) {
        case LISTENER_CANCEL: {
            setListener();
            break;
        }
        case LISTENER_OK: {
            listener4Success();
            break;
        }
        case LISTENER_2BTN: {
            replaceWithYesNo();
            break;
        }
        case LISTENER_B2MENU: {
            listenerBack2Menu();
            break;
        }
        case LISTENER_NOT_READ: {
            listenerSetIsRead2false();
            break;
        }
        case LISTENER_NETWORK: {
            listenerNetwork();
            break;
        }
		case LISTENER_MENU_NETWORK: {
			listenerMenuNetwork();
			break;
		}
        case FORCE_UPDATE: {
            forceUpdate();
            break;
        }
        case OPTIONAL_UPDATE: {
            optionalUpdate();
            break;
        }
        default: {
			//listener is used to distinguish different location of page
			//or distinguish different button's attached listener
        }
        }
	}

	/**
	 * Single button: reports RESULT_CANCELED and goes back to the caller.
	 */
	public void setListener() {
		btn_only_one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				onBackPressed();
			}
		});
	}

    /**
     * Single button: reports RESULT_OK, so the caller can tell the alert was acknowledged.
     */
    public void listener4Success(){
    	
    	btn_only_one.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				onBackPressed();
			}
		}); 	
    } 

    /**
     * Clears the static isRead flag on AuthorizeMemberAddCollectionActivity before returning
     * RESULT_CANCELED.
     */
    public void listenerSetIsRead2false(){
	    	
    	btn_only_one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				AuthorizeMemberAddCollectionActivity.isRead = false;
				setResult(RESULT_CANCELED);
				onBackPressed();
				
			}
		});
    	
    }
    
    /**
     * Opens MenuActivity and finishes this screen; the caller still receives RESULT_CANCELED.
     */
    public void listenerBack2Menu(){
    
	    btn_only_one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				setResult(RESULT_CANCELED);
				final Intent menu = new Intent(AlertMessageActivity.this,MenuActivity.class);
				startActivity(menu);
				finish();
				
			}
		});
    }

    /**
     * Hides the single button; yes returns RESULT_OK through finish, and no returns
     * RESULT_CANCELED through back.
     */
    public void replaceWithYesNo(){	 

    	btn_only_one.setVisibility(View.GONE);
    	btn_yes.setVisibility(View.VISIBLE);
    	btn_no.setVisibility(View.VISIBLE);
    	
    	btn_no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				onBackPressed();
			}
		});
    	
		btn_yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
			
		});
    }
    
    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, closing the activities
     * above it instead of stacking a new copy.
     */
    public void listenerNetwork(){
    	
    	btn_only_one.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setResult(RESULT_CANCELED);
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
            			Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
			}
		});
    }
    
    public void listenerMenuNetwork(){
    	btn_only_one.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
				// CLEAR_TOP alone closes the activities above an existing MenuActivity in the
				// task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
			}
		});
    }
    
    /**
     * The click does not close the alert; it opens the update chooser, so the user cannot dismiss
     * it from this button.
     */
    public void forceUpdate(){
    	
    	//Replace btnText
    	btn_only_one.setText(R.string.txt_btn_update);
    	btn_only_one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				setResult(RESULT_CANCELED);
				ShowUpdateOption();
			}
		});
    }
    
	/**
	 * The two-button roles are swapped here: btn_no starts the update and btn_yes skips it.
	 */
	public void optionalUpdate() {
		btn_only_one.setVisibility(View.GONE);
		btn_yes.setVisibility(View.VISIBLE);
		btn_yes.setText(R.string.txt_btn_update_skip);
		btn_no.setVisibility(View.VISIBLE);
		btn_no.setText(R.string.txt_btn_update);

		btn_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowUpdateOption();
			}
		});

		btn_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AlertMessageActivity.this, MainActivity.class);
				// MainActivity receives a "SKIP" extra, marking that the user chose to skip the
				// optional update.
				intent.putExtra("SKIP", "");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Lists three update sources and opens the chosen one in a viewer, then goes back; dismissing
	 * the list without a choice leaves the alert open.
	 */
	private void ShowUpdateOption()
	{
		final String[] appName = {getString(R.string.txt_google_play_store), getString(R.string.txt_myapp_tencent), getString(R.string.txt_CTF_TMark_Website)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(appName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String UPDATE_URL = "";
				// which is the row index in appName, so the cases must stay in the same order as
				// that array.
				switch (which) {
					case 0:
						UPDATE_URL = "https://play.google.com/store/apps/details?id=com.cyreren.tmark";
						break;
					case 1:
						UPDATE_URL = "http://app.qq.com/#id=detail&appid=YOUR_APP_ID";
						break;
					case 2:
						UPDATE_URL = "https://downloads.example/app.apk";
						break;

				}

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UPDATE_URL));
				startActivity(browserIntent);

				onBackPressed();
			}
		});
		builder.show();
	}

}
