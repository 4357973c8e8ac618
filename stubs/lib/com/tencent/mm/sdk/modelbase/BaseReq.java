/*
 * Stand-in for the WeChat SDK's BaseReq (no registry serves the WeChat SDK): a request to the
 * WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
