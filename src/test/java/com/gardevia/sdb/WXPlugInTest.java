/*
 * Checks the WeChat sign-in flow under Robolectric by reading what the plug-in sends to the game
 * from the Unity log. It covers the request the plug-in starts, the answers WeChat's entry
 * activity receives, a process that WeChat starts alone, and the trade of a code for a token
 * against a local server. Each test begins from a fresh CustomMainActivity with the plug-in's
 * static fields cleared, so tests do not depend on their order. fromWeChat builds the intent
 * WeChat would send, carrying the login response that answer fills.
 */
package com.gardevia.sdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.gardevia.sdb.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import sdb.zlab.com.nativeactivity.CustomMainActivity;
import weixin.AccessTokenServer;

@RunWith(RobolectricTestRunner.class)
public class WXPlugInTest {
    private static final String APP_ID = "wx5f2c8e61a0b3d947";
    private CustomMainActivity main;

    @Before
    public void launchGame() {
        // A new process: the plug-in keeps its objects in static fields.
        WXPlugIn.wxPlugIn = null;
        WXPlugIn.wxEntryActivity = null;
        WXEntryActivity.wxPlugIn = null;
        main = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
    }

    private static List<String> messages() {
        // Robolectric clears ShadowLog between tests, so index 0 is always the first message sent
        // in the current test.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The intent with which WeChat hands its answer to the app's entry activity. */
    private Intent fromWeChat(BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The content, SDK version and package passed to the checksum call are the same values put
        // on the intent, so changing one of them here means changing it in both places.
        String content = "weixin://sendresp?appid=" + APP_ID;
        return new Intent(main, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    private static SendAuth.Resp answer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // This state matches the one the plug-in puts in its request (checked in the first test),
        // and it is reported back to the game as WeChatState.
        resp.state = "wechat_sdk_demo_test";
        return resp;
    }

    @Test
    public void gameAsksWeChatToSignIn() {
        WXPlugIn plugIn = WXPlugIn.instance();
        plugIn._Init(APP_ID);
        // Robolectric's package manager has no WeChat app, so this is false. The request below is
        // still recorded, because Robolectric keeps started intents even when nothing resolves
        // them.
        assertFalse(plugIn.IsWeChatInstalled());
        plugIn.SdkLogin();
        assertEquals(List.of("WeChatSignInMGR.WeChatMessage 初始化微信", "WeChatSignInMGR.WeChatMessage 判断是否安装了微信",
                "WeChatSignInMGR.WeChatMessage 微信授權畫面"), messages());

        // The plug-in starts its request from main, so the request is read from main's queue of
        // started intents.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        assertEquals("com.gardevia.sdb", request.getStringExtra("_mmessage_appPackage"));
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wechat_sdk_demo_test", req.state);
    }

    @Test
    public void weChatsAnswerIsReportedToTheGame() {
        WXPlugIn.instance()._Init(APP_ID);
        // setup runs the entry activity through create and resume; finishing right away shows it
        // handled the answer and closed.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(answer(BaseResp.ErrCode.ERR_OK, "0a1B2c"))).setup().get();
        assertTrue(entry.isFinishing());
        // subList(1, 7) skips the _Init message at index 0. The six lines that follow trace the
        // answer: the callback page, error code 0, the code, the token URL built from the app id
        // and code, the state, and the agreed message.
        assertEquals(List.of("WeChatSignInMGR.WeChatCallbackPage 1", "WeChatSignInMGR.WeChatErrCode 0",
                "WeChatSignInMGR.WeChatCode 0a1B2c",
                "WeChatSignInMGR.WeChatGetToken https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID
                        + "&secret=YOUR_WECHAT_APP_SECRET&code=0a1B2c&grant_type=authorization_code",
                "WeChatSignInMGR.WeChatState wechat_sdk_demo_test", "WeChatSignInMGR.WeChatMessage 使用者同意授权"),
                messages().subList(1, 7));

        // The denied answer arrives when the activity is created and the cancel answer arrives
        // through newIntent on the same activity, so both delivery paths are covered; -4 is the
        // value of ERR_AUTH_DENIED.
        ActivityController<WXEntryActivity> denied = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null))).setup();
        denied.newIntent(fromWeChat(answer(BaseResp.ErrCode.ERR_USER_CANCEL, null)));
        List<String> sent = messages();
        assertTrue(sent.contains("WeChatSignInMGR.WeChatErrCode -4"));
        assertTrue(sent.contains("WeChatSignInMGR.WeChatMessage 使用者拒绝授权"));
        // Being the last message shows that the answer given through newIntent was handled after
        // the one given at creation.
        assertEquals("WeChatSignInMGR.WeChatMessage 使用者取消授权", sent.get(sent.size() - 1));
    }

    @Test
    public void weChatsAnswerReachesTheGameWhenWeChatRestartsTheProcess() {
        // With no current activity and no _Init call, this plays a process that WeChat started for
        // the entry activity alone; the code must still reach the game.
        UnityPlayer.currentActivity = null;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(answer(BaseResp.ErrCode.ERR_OK, "0a1B2c"))).setup().get();
        assertTrue(entry.isFinishing());
        assertTrue(messages().contains("WeChatSignInMGR.WeChatCode 0a1B2c"));
    }

    @Test
    public void codeIsTradedForAnAccessTokenAndOpenId() throws Exception {
        AccessTokenServer server = new AccessTokenServer();
        String weChatsServer = WXEntryActivity.Api_url;
        // Api_url is static, so it points at the local server only inside this try and is restored
        // in finally for the other tests.
        WXEntryActivity.Api_url = server.url();
        try {
            // Called for its effect: the next line reads WXPlugIn.wxEntryActivity, which @Before
            // cleared.
            WXPlugIn.instance();
            WXPlugIn.wxEntryActivity.getAccessToken("0a1B2c");
            // getAccessToken reports the URL it requests as its first message. That URL is fetched
            // again to learn what the server answered, which works because the local server gives
            // the same token and open id for the same app, secret and code.
            String url = messages().get(0).substring("WeChatSignInMGR.WeChatGetToken ".length());
            assertTrue(url.startsWith(server.url() + "/sns/oauth2/access_token?"));
            JSONObject answered = new JSONObject(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(List.of("WeChatSignInMGR.json_AcToken " + answered.getString("access_token"),
                    "WeChatSignInMGR.WeChatID " + answered.getString("openid")), messages().subList(1, 3));

            // With an empty code the request is still sent (message 3 holds &code=&), but the
            // server's error answer adds no token or id message, so the count is 3 + 1 = 4.
            WXPlugIn.wxEntryActivity.getAccessToken("");
            assertEquals(4, messages().size());
            assertTrue(messages().get(3).contains("&code=&"));
        } finally {
            WXEntryActivity.Api_url = weChatsServer;
            server.stop();
        }
    }
}
