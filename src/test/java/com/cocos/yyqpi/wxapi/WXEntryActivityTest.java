/*
 * Drives WXEntryActivity with reply intents from WeChatStart.reply against a fresh WeChatApiServer
 * per test, and reads what reached script with awaitScript. Login tests check the
 * code-to-token-to-user-info chain and that failed or cancelled logins send nothing; the request
 * counter shows how far the chain got. Other tests check that a share result reaches script and
 * that handled replies finish the activity.
 */
package com.cocos.yyqpi.wxapi;

import static com.cocos.yyqpi.wxapi.WeChatStart.awaitScript;
import static com.cocos.yyqpi.wxapi.WeChatStart.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import wechat.api.WeChatApiServer;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private WeChatApiServer api;

    @Before
    public void startApi() throws Exception {
        // The static fields outlive each test, so they are pointed at this test's server, whose
        // port changes every time.
        api = new WeChatApiServer("wx_test_appid", "test_secret");
        WXEntryActivity.wx_appid = "wx_test_appid";
        WXEntryActivity.wx_secret = "test_secret";
        WXEntryActivity.wx_api_host = api.url();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    private static SendAuth.Resp login(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void loginSendsUserInfoToScript() throws Exception {
        // A non-ASCII nickname checks that UTF-8 survives the server's encoding and HttpUtil's
        // decoding.
        String openid = api.addUser("小明", "https://img.example.org/a.png");
        Robolectric.buildActivity(WXEntryActivity.class, reply(login(0, api.approveLogin(openid)))).setup();
        // If nothing arrives within 5 s, awaitScript gives null and parsing it fails the test.
        JSONObject user = new JSONObject(awaitScript("wxResp", 5000));
        assertEquals(openid, user.getString("openid"));
        assertEquals("小明", user.getString("nickname"));
        assertEquals("https://img.example.org/a.png", user.getString("headimgurl"));
    }

    @Test
    public void loginWithoutUnionidStillReachesScript() throws Exception {
        // Must be set before addUser, which reads it when the user is created; put with a null
        // unionid leaves the key out.
        api.openPlatform = false;
        String openid = api.addUser("小红", "https://img.example.org/b.png");
        Robolectric.buildActivity(WXEntryActivity.class, reply(login(0, api.approveLogin(openid)))).setup();
        assertEquals(openid, new JSONObject(awaitScript("wxResp", 5000)).getString("openid"));
    }

    @Test
    public void shareResultReachesScript() throws Exception {
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = -2;
        share.errStr = "cancelled";
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, reply(share)).setup().get();
        // A wait of 0 checks once, so the share result must already be logged during setup; the
        // CocosHelper stub runs game-thread tasks at once.
        assertEquals("{\"errCode\":-2,\"errStr\":\"cancelled\"}", awaitScript("wxShareResult", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newIntentWithOtherReplyClosesLiveActivity() {
        ActivityController<WXEntryActivity> controller =
                Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup();
        assertFalse(controller.get().isFinishing());
        controller.newIntent(reply(new WXLaunchMiniProgram.Resp()));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cancelledLoginMakesNoRequest() throws Exception {
        String code = api.approveLogin(api.addUser("a", "b"));
        Robolectric.buildActivity(WXEntryActivity.class, reply(login(-2, code))).setup();
        // 1.5 s gives a background request time to happen; zero requests show the cancelled login
        // stopped before the token exchange.
        assertNull(awaitScript("wxResp", 1500));
        assertEquals(0, api.requestCount());
    }

    @Test
    public void unknownCodeSendsNothing() throws Exception {
        Robolectric.buildActivity(WXEntryActivity.class, reply(login(0, "never-handed-out"))).setup();
        assertNull(awaitScript("wxResp", 1500));
        // Exactly one request: the token exchange, answered with an invalid-code error, with no
        // user-info request after it.
        assertEquals(1, api.requestCount());
    }
}
