/*
 * Receives the outcome of HttpUtil.sendHttpRequest on its worker thread: either the body or the
 * exception.
 */
package com.cocos.yyqpi.wxapi;

public interface HttpCallbackListener {
    void onFinish(String response);
    void onError(Exception e);
}
