/*
 * Handles WeChat SDK callbacks for login. onCreate hands the launch intent to the shared API
 * object, which calls back into onResp, and registers an observer for the access-token request. A
 * successful login response's code is exchanged for a token, and the observer posts a logged-in
 * event with the token and openid or shows a failure alert. Denied or cancelled responses close
 * the activity at once.
 */
package com.cyreren.tmark.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.cyreren.tmark.AlertMessageActivity;
import com.cyreren.tmark.R;
import com.cyreren.tmark.TMarkApplication;
import com.cyreren.tmark.event.EventBus;
import com.cyreren.tmark.event.WeChatLoggedInEvent;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.WeChatAuthService;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;
import org.json.JSONTokener;

// @formatter:off
/**
 * 
 * @Title：TMark
 * @Description：微信入口
 */
// @formatter:on
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";
	/**
	 * Compared with getType() in onResp to pick out login responses.
	 */
	private static final int RETURN_MSG_TYPE_LOGIN = 1; //登录
    private static final int RETURN_MSG_TYPE_SHARE = 2; //分享
	private WeChatAuthService weChatAuthService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleIntent dispatches the delivered request or response to onReq or onResp on this
		// activity.
		TMarkApplication.iwxapi.handleIntent(getIntent(), this);

		weChatAuthService = new WeChatAuthService(this);
		weChatAuthService.addRequestAccessTokenObserver(new HttpObservable.HttpObserver() {
			@Override
			public void success(Object result) {
				try {
					// The result must be a JSON object string with both keys; any error here is
					// handled as a failed login.
					JSONObject _result = (JSONObject) new JSONTokener((String) result).nextValue();
					String access_token = (String) _result.get("access_token");
					String open_id = (String) _result.get("openid");
					
					EventBus.getInstance().post(new WeChatLoggedInEvent(access_token, open_id));

					finish();
				} catch (Exception e) {
					e.printStackTrace();
					fail(result);
				}
			}

			@Override
			public void fail(Object result) {
				// Both a server failure and an unparseable success end here, so every token path
				// ends with finish().
				buildAlert(getString(R.string.error_login_fail), getString(R.string.back), "setListener");

				finish();
			}
		});
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp baseResp) {
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			if (baseResp.getType() == RETURN_MSG_TYPE_LOGIN) {
				buildAlert(getString(R.string.error_login_fail), getString(R.string.back), "setListener");
				// A denied login also removes the stored auto-login flag.
				removeAutoLoginFlag();
			}

			finish();
			break;
		// A cancelled login closes the activity without an alert.
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if (baseResp.getType() == RETURN_MSG_TYPE_LOGIN) {

			}

			finish();
			break;
		case BaseResp.ErrCode.ERR_OK:
			switch (baseResp.getType()) {
			case RETURN_MSG_TYPE_LOGIN:
				final String code = ((SendAuth.Resp) baseResp).code;

				// Posting defers the token request until after onCreate returns, so the token
				// observer is already registered when the result arrives.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						weChatAuthService.requestAccessToken(code);
					}
				});
				break;
			// Successful non-login responses, such as a share, do not finish the activity here.
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts AlertMessageActivity with the extras "msg", "btn_text" and "listener".
	 */
	protected void buildAlert(String msg, String btnText, String listener) {
		Intent intent = new Intent(this, AlertMessageActivity.class);
		intent.putExtra("msg", msg);
		intent.putExtra("btn_text", btnText);
		intent.putExtra("listener", listener);
		startActivity(intent);
	}

	// 移除自动登录
	protected void removeAutoLoginFlag() {
		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(getString(R.string.key_auto_login_flag));
		// commit writes the removal synchronously before returning.
		editor.commit();
	}
}
