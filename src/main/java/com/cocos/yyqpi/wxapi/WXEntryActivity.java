/*
 * Receives WeChat SDK callbacks for login and share and passes their results to script through
 * JsbBridge. Each intent, whether from creation or from onNewIntent, goes to the SDK, which calls
 * onReq or onResp; both of these finish the activity. A successful login runs a chain of two HTTP
 * requests. First the returned code is traded for an access token and an openid, which are stored
 * in two fields; these then build the user-info request, whose raw JSON reaches script as wxResp.
 * A share result goes to script at once as wxShareResult, with its error code and text.
 */
package com.cocos.yyqpi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

//微信分享，微信登陆
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Read when the activity is created and again for each access-token URL, so a later change
     * reaches new URLs but not an API object that was already made.
     */
    public static String wx_appid = "YOUR_WX_APPID";
    public static String wx_secret = "YOUR_WX_APP_SECRET";
    // 微信接口地址，两个接口都由它拼出
    public static String wx_api_host = "https://api.weixin.qq.com";
    private IWXAPI wxApi;
    /**
     * These start empty and are filled only by parseAccessTokenJSON.
     */
    private String mAccess_token = "";
    private String mOpenId = "";

    // 微信 access_token 接口
    private String buildAccessTokenUrl(String code) {
        String base = wx_api_host + "/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
        // Each replace swaps every occurrence in turn, so text inserted by an earlier step is also
        // searched by the later steps.
        return base.replace("APPID", encode(wx_appid))
                .replace("SECRET", encode(wx_secret))
                .replace("CODE", encode(code));
    }

    // 微信 userinfo 接口
    private String buildUserInfoUrl(String access_token, String openid) {
        String base = wx_api_host + "/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
        return base.replace("ACCESS_TOKEN", encode(access_token))
                .replace("OPENID", encode(openid));
    }

    private String encode(String s) {
        try {
            // Spaces become plus signs. UTF-8 is a required charset, so the fallback to the raw
            // string is reached only through other exceptions.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * If a key is missing, getString throws, and the remaining keys are skipped. The fields keep
     * their earlier values; if either is still empty, no user-info request is sent.
     */
    private void parseAccessTokenJSON(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            mAccess_token = json.getString("access_token");
            mOpenId = json.getString("openid");
            // 不输出 token 明文
            System.out.println("access_token：" + (mAccess_token.isEmpty() ? "" : "***"));
            System.out.println("openid：" + mOpenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * nickname and headimgurl must be present; if either is missing, nothing is sent to script.
     * unionid comes only for an app bound to an open platform account, so it may be missing.
     */
    private void parseUserInfoJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String nickname = json.getString("nickname");
            String headimgurl = json.getString("headimgurl");
            // optString gives an empty string when the key is absent, so no exception is raised
            // for it.
            String unionid = json.optString("unionid");
            System.out.println("昵称：" + nickname);
            System.out.println("头像：" + headimgurl);
            System.out.println("unionid：" + unionid);

            // Forwards the full raw response to script on the game thread after a 500 ms delay,
            // then ends the timer's thread.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run () {
                    CocosHelper.runOnGameThread(() -> sendUserInfoToScript(jsonStr) );
                    timer.cancel();
                }
            };
            timer.schedule(task, 500);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 登录用户信息回传给脚本
    private static void sendUserInfoToScript(String jsonStr) {
        JsbBridge.sendToScript("wxResp", jsonStr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, wx_appid, false);
        // Dispatches to onReq or onResp, and each of them finishes this activity.
        wxApi.handleIntent(getIntent(), this);
        System.out.println("WXEntryActivity 启动完成");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns the latest one; the SDK handling is
        // skipped while wxApi is null.
        setIntent(intent);
        if (wxApi != null) {
            wxApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 收到微信请求拉起应用
        System.out.println("收到微信请求拉起应用");
        // Requests from WeChat are not acted on; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp) {
            // 微信登录回调
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            // A cancelled or failed login sends nothing to script.
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                String code = resp.code;
                System.out.println("获取到微信登录code：" + code);
                HttpUtil.sendHttpRequest(buildAccessTokenUrl(code), new HttpCallbackListener() {
                    @Override
                    public void onFinish(String responseJson) {
                        parseAccessTokenJSON(responseJson);
                        if (mAccess_token.isEmpty() || mOpenId.isEmpty()) return;
                        HttpUtil.sendHttpRequest(buildUserInfoUrl(mAccess_token, mOpenId), new HttpCallbackListener() {
                            @Override
                            public void onFinish(String userInfo) {
                                parseUserInfoJson(userInfo);
                            }
                            @Override public void onError(Exception e) {}
                        });
                    }
                    // Errors are dropped, so a failed request at either step ends the login chain
                    // without any message to script.
                    @Override public void onError(Exception e) {}
                });
            }
        } else if (baseResp instanceof SendMessageToWX.Resp) {
            // 微信分享
            System.out.println("收到微信分享结果");
            JSONObject obj = new JSONObject();
            try {
                obj.put("errCode", baseResp.errCode);
                // JSONObject.put with a null value removes the key, so a share result without
                // error text has no errStr field.
                obj.put("errStr", baseResp.errStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsbBridge.sendToScript("wxShareResult", obj.toString());
            System.out.println("微信分享回调数据: " + obj.toString());
        } else {
            // 其它类型微信请求
            System.out.println("收到其他微信回调");
        }
        // Runs for every response type, including right after a login request starts, so the HTTP
        // callbacks complete after the activity has begun finishing.
        finish();
    }
}
