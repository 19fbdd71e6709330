/*
 * Receives WeChat OpenSDK callbacks in an Activity and passes their results to a shared WXPlugIn
 * through static fields. onCreate makes sure a WXPlugIn exists and records the application context
 * and the launching intent. _Init then creates and registers the IWXAPI and hands it that intent,
 * so the SDK calls onReq or onResp on this activity. onResp forwards the type, error code, auth
 * code, token URL, state and a message to wxPlugIn, then finishes. SdkLogin, IsWeChatInstalled and
 * onNewIntent use the static api, so _Init must run first. getAccessToken fetches and parses the
 * token JSON for a code.
 */
package com.gardevia.sdb.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gardevia.sdb.WXPlugIn;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Static so that every instance and the plugin reach the same api, plugin and activity; they
     * stay null until onCreate and _Init set them.
     */
    public static IWXAPI api;
    public static WXPlugIn wxPlugIn;
    public static WXEntryActivity wxEntryActivity;
    public static Context UnityContext;
    public static Intent UnityIntent;

    /**
     * _Init overwrites App_id, while App_secret and Api_url are only read when a token URL is
     * built.
     */
    public static String App_id = "YOUR_WECHAT_APP_ID";
    public static String App_secret = "YOUR_WECHAT_APP_SECRET";
    public static String Api_url = "https://api.weixin.qq.com";
    public String result = "Check";
    public String TAG = "WeChatLog";

    public WXEntryActivity() {
        Log.v(TAG, TAG + "[WXEntryActivity][執行開始]:::" + "pid:[" + android.os.Process.myPid() + "]");

        // Each construction replaces the static reference, so the newest instance is the one _Init
        // later passes to handleIntent.
        wxEntryActivity = this;

        Log.v(TAG, TAG + "[WXEntryActivity][執行完成]:::" + "pid:[" + android.os.Process.myPid() + "]");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, TAG + "[onCreate][執行開始]:::" + "pid:[" + android.os.Process.myPid() + "]");
        // Only the first activity creates the plugin; later activities reuse it, so it receives
        // the results of every callback.
        if (wxPlugIn == null) {
            wxPlugIn = new WXPlugIn();
            WXPlugIn.wxEntryActivity = this;
            wxEntryActivity = this; // new WXPlugIn() made its own, unattached WXEntryActivity
            Log.v(TAG, TAG + "[onCreate][新建wxPlugIn]:::" + "pid:[" + android.os.Process.myPid() + "]");
        } else {
            Log.v(TAG, TAG + "[onCreate][存在wxPlugIn]:::" + "pid:[" + android.os.Process.myPid() + "]");
        }
        // _Init reads these statics instead of taking parameters, so they must be assigned before
        // the call below.
        UnityContext = this.getApplicationContext();
        UnityIntent = getIntent();
        // The id comes from WXPlugIn.App_id, not from this class, and _Init copies it into App_id.
        _Init(WXPlugIn.App_id);
        Log.v(TAG, TAG + "[onCreate]" + ":::" + "pid:[" + android.os.Process.myPid() + "]" + "Package:[" + wxEntryActivity.getPackageName() + "]");

        Log.v(TAG, TAG + "[onCreate][執行完成]:::" + "pid:[" + android.os.Process.myPid() + "]");
    }

    @Override
    public void onReq(BaseReq req) {
        Log.v(TAG, TAG + "[onReq][執行開始]:::" + "Type:[" + req.getType() + "]" + "openId:[" + req.openId + "]");
        Log.v(TAG, TAG + "[onReq][執行完成]:::" + "Type:[" + req.getType() + "]" + "openId:[" + req.openId + "]");
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.v(TAG, TAG + "[onResp][執行開始]:::" + "Type:[" + resp.getType() + "]" + "ErrCode:[" + resp.errCode + "]");
        // Type and error code are forwarded before the switch, so the plugin gets them for every
        // response, including the default branches.
        wxPlugIn._GetAppType(String.valueOf(resp.getType()));
        wxPlugIn._GetAppErrCode(String.valueOf(resp.errCode));
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        String code = sendAuthResp.code;
                        // The token URL is only built and passed on, not fetched here. A null or
                        // empty code skips both the code and the URL, but the state and the
                        // message are still sent. Example: code "abc" gives Api_url +
                        // "/sns/oauth2/access_token?appid=" + App_id + "&secret=" + App_secret +
                        // "&code=abc&grant_type=authorization_code".
                        if (!isNullOrEmpty(code)) {
                            wxPlugIn._Get_Code(code);
                            final String tokenUrl = Api_url + "/sns/oauth2/access_token?" +
                                    "appid=" + App_id +
                                    "&secret=" + App_secret +
                                    "&code=" + code +
                                    "&grant_type=authorization_code";
                            wxPlugIn._GetTokenUrl(tokenUrl);
                        }

                        // Every SENDAUTH branch forwards the state only when it is non-empty, so a
                        // missing state makes no _GetAppState call.
                        if (!isNullOrEmpty(sendAuthResp.state)) {
                            wxPlugIn._GetAppState(sendAuthResp.state);
                        }
                        wxPlugIn._GetAppMessage("使用者同意授权");
                        break;

                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        if (!isNullOrEmpty(sendAuthResp.state)) {
                            wxPlugIn._GetAppState(sendAuthResp.state);
                        }
                        wxPlugIn._GetAppMessage("使用者拒绝授权");
                        break;

                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        if (!isNullOrEmpty(sendAuthResp.state)) {
                            wxPlugIn._GetAppState(sendAuthResp.state);
                        }
                        wxPlugIn._GetAppMessage("使用者取消授权");
                        break;

                    default:
                        if (!isNullOrEmpty(sendAuthResp.state)) {
                            wxPlugIn._GetAppState(sendAuthResp.state);
                        }
                        wxPlugIn._GetAppMessage("使用者授权");
                        break;
                }
                break;
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                wxPlugIn._GetAppMessage("分享小程序到微信");
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                wxPlugIn._GetAppMessage("分享微信到小程序");
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                wxPlugIn._GetAppMessage("微信小程序");
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                // Pay responses only produce a message chosen by error code; no code, URL or state
                // is forwarded.
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        wxPlugIn._GetAppMessage("使用者拒绝微信支付授权");
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        wxPlugIn._GetAppMessage("使用者取消微信支付授权");
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        wxPlugIn._GetAppMessage("使用者同意微信支付授权");
                        break;
                    default:
                        wxPlugIn._GetAppMessage("使用者微信支付授权");
                        break;
                }
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                wxPlugIn._GetAppMessage("使用者同意传出信息");
                break;
            default:
                wxPlugIn._GetAppMessage("微信");
                break;
        }
        Log.v(TAG, TAG + "[onResp][執行完成]:::" + "Type:[" + resp.getType() + "]" + "ErrCode:[" + resp.errCode + "]");
        // Finishing after every response, whatever its type or error code, makes onResp the last
        // step of this activity.
        this.finish();
    }
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
    /**
     * Null and "" count as empty; a whitespace-only string counts as present.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // setIntent keeps getIntent current, and handleIntent dispatches the new WeChat callback
        // to onReq or onResp on this instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    public void _Init(String id) {
        Log.v(TAG, TAG + "[_Init][執行開始]:::" + "pid:[" + android.os.Process.myPid() + "]" + "APP_ID:[" + id + "]");
        try {
            App_id = id;
            // Any exception here is only logged, so api keeps whatever value it already had,
            // possibly null.
            api = WXAPIFactory.createWXAPI(UnityContext, id, false);
            api.registerApp(id);
            // The launching intent is dispatched to the static wxEntryActivity, which onCreate has
            // just pointed at this instance.
            api.handleIntent(UnityIntent, wxEntryActivity);
        } catch (Exception e) {
            Log.v(TAG, TAG + "[_Init][Exception]:::" + e.getMessage());
        }
        Log.v(TAG, TAG + "[_Init][執行完成]:::" + "pid:[" + android.os.Process.myPid() + "]" + "APP_ID:[" + App_id + "]");
    }

    public boolean IsWeChatInstalled(){
        Log.v(TAG, TAG + "[IsWeChatInstalled]:::" + "[執行]");
        // Relies on _Init having assigned api, because there is no null check here.
        boolean installed =api.isWXAppInstalled();
        Log.v(TAG, TAG + "[IsWeChatInstalled]:::" + "[執行完成]");
        return installed;
    }

    public void SdkLogin(){
        Log.v(TAG, TAG + "[SdkLogin]:::" + "[執行]");
        // The fixed state string comes back in SendAuth.Resp.state, which onResp forwards to the
        // plugin.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
        Log.v(TAG, TAG + "[SdkLogin]:::" + "[執行完成]");
    }

    public void getAccessToken(String code) {
        String msg = "";
        BufferedReader reader = null;
        try {
            // The URL that is opened is whatever _GetTokenUrl returns for the built URL, not the
            // built string itself.
            String url = wxPlugIn._GetTokenUrl(Api_url + "/sns/oauth2/access_token?" +
                    "appid=" + App_id +
                    "&secret=" + App_secret +
                    "&code=" + code +
                    "&grant_type=authorization_code");
            URL getUrl = new URL(url);
            URLConnection connection = getUrl.openConnection();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // The body is joined without line separators. An empty body makes readLine return
            // null, and the call on it throws inside the try, so the exception is caught and msg
            // stays empty.
            msg += reader.readLine().toString();
            String lines;
            while ((lines = reader.readLine()) != null) {
                msg += lines;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing happens in finally, so the stream is released whether reading succeeded or
            // failed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // An empty or non-JSON msg, or a missing key, raises JSONException, which is only
            // printed. Because the token is read and forwarded first, a missing openid still lets
            // the token reach the plugin.
            JSONObject tokenJSON = new JSONObject(msg);
            //获取token
            String token = tokenJSON.getString("access_token");
            wxPlugIn._GetToken(token);
            //获取openid
            String openid = tokenJSON.getString("openid");
            wxPlugIn._GetOpenId(openid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
