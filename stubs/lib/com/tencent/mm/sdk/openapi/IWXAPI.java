/*
 * Stand-in for the WeChat SDK's IWXAPI (no registry serves the WeChat SDK): the calls the app
 * makes to the WeChat app on the phone.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
