/*
 * Feeds a login reply and a share reply through WXEntryActivity against a local WeChatApiServer
 * and prints what each one sent to script. start() points WXEntryActivity's static appid, secret
 * and API host at the server, then registers a user and gets a one-use code for it. It then builds
 * the activity once per reply. reply() turns an SDK response into the intent the activity starts
 * with, and awaitScript() polls the JsbBridge log by message name; WXEntryActivityTest reuses
 * both.
 */
package com.cocos.yyqpi.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import wechat.api.WeChatApiServer;

/**
 * Starts WXEntryActivity under Robolectric as the WeChat app does, with the stand-in WeChat API
 * on 127.0.0.1, and prints what reaches script. Input: -Dwx.nickname, -Dwx.headimgurl,
 * -Dwx.errCode (the login reply's), -Dwx.share.errCode and -Dwx.share.errStr.
 * Run: mvn -q test -Dtest=WeChatStart
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatStart {

    /** WeChat's part: the SDK builds its reply intent and sends it; returns the started intent. */
    static Intent reply(BaseResp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields, and the SDK token marks the bundle as a WeChat
        // message.
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        // send starts an activity in the app's own package. Robolectric records that intent
        // instead of launching it, so the next line reads it back, or gets null if nothing was
        // started.
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits up to millis for the message called name to reach script; null if none does. */
    static String awaitScript(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while checks at least once, so millis 0 makes a single check. Every pass rescans
        // all JsbBridge logs and returns the first match, so an earlier message with the same name
        // wins. For example, "wxResp {...}" with name wxResp yields "{...}".
        do {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JsbBridge")) {
                if (item.msg.startsWith(name + " ")) return item.msg.substring(name.length() + 1);
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void start() throws Exception {
        WeChatApiServer api = new WeChatApiServer("wx_example_appid", "example_secret");
        WXEntryActivity.wx_appid = "wx_example_appid";
        WXEntryActivity.wx_secret = "example_secret";
        WXEntryActivity.wx_api_host = api.url();

        SendAuth.Resp login = new SendAuth.Resp();
        // Integer.getInteger reads the system property and falls back to ERR_OK when it is absent
        // or not a number.
        login.errCode = Integer.getInteger("wx.errCode", BaseResp.ErrCode.ERR_OK);
        login.code = api.approveLogin(api.addUser(System.getProperty("wx.nickname", "Player One"),
                System.getProperty("wx.headimgurl", "https://example.com/head.png")));
        Robolectric.buildActivity(WXEntryActivity.class, reply(login)).setup();

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = Integer.getInteger("wx.share.errCode", BaseResp.ErrCode.ERR_OK);
        share.errStr = System.getProperty("wx.share.errStr", "");
        Robolectric.buildActivity(WXEntryActivity.class, reply(share)).setup();

        System.out.println("wxResp: " + awaitScript("wxResp", 5000));
        System.out.println("wxShareResult: " + awaitScript("wxShareResult", 5000));
        api.stop();
    }
}
