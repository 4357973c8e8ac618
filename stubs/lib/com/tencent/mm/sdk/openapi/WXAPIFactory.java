/*
 * Stand-in for the WeChat SDK's WXAPIFactory (no registry serves the WeChat SDK, and the WeChat
 * app is not on this phone). The IWXAPI it makes plays the WeChat app, signed in as this phone's
 * user: a login request is approved at once and answered, as WeChat does, by starting the calling
 * app's <package>.wxapi.WXEntryActivity with the response in the intent. The authorization code
 * names that user and is signed with the app id, so that the WeChat token endpoint's stand-in
 * (stubs/server) can tell the codes handed out here from others.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.security.MessageDigest;
import java.util.UUID;

public class WXAPIFactory {

    private static final String EXTRA_ERR_CODE = "wx_err_code";
    private static final String EXTRA_CODE = "wx_auth_code";
    private static final String EXTRA_STATE = "wx_state";

    /**
     * checkSignature is ignored here, unlike the real SDK, which uses it to decide whether to
     * check the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId = appId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Only login requests get through; the real SDK hands every request type, such as
                // shared messages, to the WeChat app.
                if (!(req instanceof SendAuth.Req) || registeredAppId == null) {
                    return false;
                }
                String user = "wx-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String nonce = UUID.randomUUID().toString().replace("-", "");
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                intent.putExtra(EXTRA_CODE, nonce + "." + user + "." + sign(registeredAppId + "." + nonce + "." + user));
                intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Any intent with the error-code extra becomes a login response and onReq is never
                // called, while the real SDK reads the type from the intent.
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** Hex SHA-256 of the text. */
    static String sign(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
