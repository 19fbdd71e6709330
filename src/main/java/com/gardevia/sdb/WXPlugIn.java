/*
 * Relays WeChat sign-in data from Java to the Unity game. A WXPlugIn built through instance() or
 * by Android shares itself, the Unity context and the launch intent with WXEntryActivity through
 * static fields. _Init, IsWeChatInstalled and SdkLogin hand their work to that entry object and
 * then send Unity a status message. Each _Get method stores its argument in a static field, sends
 * it to the Unity object WeChatSignInMGR under its own method name, and returns it. A constructor
 * call, or instance(), must come first so that the entry object exists.
 */
package com.gardevia.sdb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gardevia.sdb.wxapi.WXEntryActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * All state is static, so the last values received stay readable from Java through any instance or
 * through the class itself.
 */
public final class WXPlugIn extends UnityPlayerActivity  {
    /**
     * _Init replaces this value and passes it on to the entry object.
     */
    public static String App_id = "YOUR_WECHAT_APP_ID";
    public static String App_secret = "YOUR_WECHAT_APP_SECRET";

    /**
     * Each status field keeps its initial value until the matching _Get method first receives one.
     */
    public static String App_Type = "0";
    public static String App_Message = "OK";
    public static String App_state = "0"; //回傳狀態訊息

    public static String App_errCode = "0";//回傳錯誤訊息
    public static String App_code = "Go : ";

    /**
     * _GetTokenUrl replaces this whole string, and its log line masks the URL.
     */
    public static String token_url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid='APP_ID'&secret='APP_SECRET'&code='code'&grant_type=authorization_code";
    public static String accessToken = "Token : ";
    public static String openId = "!" ;

    /**
     * The constructor captures both from UnityPlayer.currentActivity, and WXEntryActivity gets its
     * own copies.
     */
    public static Intent UnityIntent ;
    public static Context UnityContext;
    /**
     * Because this field is static, the entry object is built only once per process and survives
     * later constructions.
     */
    public static WXEntryActivity wxEntryActivity = null;
    /**
     * Each construction overwrites this field, so it always points to the most recently built
     * instance.
     */
    public static WXPlugIn wxPlugIn = null ;
    public static String TAG = "WeChatLog" ;

    //---------Construct---------
    public WXPlugIn(){
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]");
        wxPlugIn = this;
        // This is null when no Unity activity is current yet.
        UnityContext = UnityPlayer.currentActivity;
        // UnityPlayer.currentActivity is null when WeChat restarts the process before Unity; the
        // entry activity then supplies the context and intent itself.
        UnityIntent = UnityPlayer.currentActivity == null ? null : UnityPlayer.currentActivity.getIntent();
        try{

            // Only the first construction wires up the entry object. Later constructions update
            // this class's context and intent but leave WXEntryActivity's copies as they were.
            if(wxEntryActivity == null){
                wxEntryActivity = new WXEntryActivity();
                // These fields give the entry object a way back to this plugin and to the Unity
                // context.
                WXEntryActivity.wxPlugIn = wxPlugIn;
                WXEntryActivity.UnityContext = UnityContext;
                WXEntryActivity.UnityIntent = UnityIntent ;
                Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"建立WXEntryActivity"+"]");
            }
        }catch (Exception e){
            // A failure is logged with its message only. The constructor still finishes, and
            // wxEntryActivity keeps whatever value it had.
            Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"Exception"+"]"+e.getMessage());
        }

        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]");
    }

    //---------Override---------
    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[onCreate]");
        super.onCreate(savedInstanceState);
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[onCreate]");
    }
    //---------Static---------
    public static WXPlugIn instance() {
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[instance]");
        // On the first call the constructor already sets wxPlugIn to the new object, so this
        // assignment stores that same reference again. Later calls return the stored instance
        // without building a new one.
        if(wxPlugIn == null)
        {
            wxPlugIn = new WXPlugIn();
            Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"建立WXPlugIn"+"]"+"[instance]");
        }
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[instance]");
        return wxPlugIn;
    }

    //---------GetValueMethod---------
    public String _GetOpenId(String in_openId) {
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[_GetOpenId]");
        openId = in_openId;
        // The GameObject must be named exactly WeChatSignInMGR and have a WeChatID method, or
        // Unity does not deliver the value. The same rule holds for every call to UnitySendMessage
        // below.
        UnityPlayer.UnitySendMessage("WeChatSignInMGR", "WeChatID", openId);
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::"+"OpenID:["+openId+"]"+"[_GetOpenId]");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[_GetOpenId]");
        return openId;
    }
    public String _GetToken(String in_Token) {
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[_GetToken]");
        accessToken = in_Token;
        UnityPlayer.UnitySendMessage("WeChatSignInMGR", "json_AcToken", accessToken);
        // The token is masked here, while openId and the code are logged in full.
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::"+"AccessToken:[***]"+"[_GetToken]");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[_GetToken]");
        return accessToken;
    }

    public String _Get_Code(String in_Code) {
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[_Get_Code]");
        // The code goes to Unity's WeChatCode handler. Nothing in this class exchanges it for a
        // token itself.
        App_code = in_Code;
        UnityPlayer.UnitySendMessage("WeChatSignInMGR", "WeChatCode", App_code);
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::"+"App_code:["+App_code+"]"+"[_Get_Code]");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[_Get_Code]");
        return App_code ;
    }
    public String _GetTokenUrl(String url){
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[_GetTokenUrl]");
        // The URL received replaces the stored one and is sent to the WeChatGetToken handler.
        token_url = url;
        UnityPlayer.UnitySendMessage("WeChatSignInMGR","WeChatGetToken",token_url);
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::"+"Token_URL:[***]"+"[_GetTokenUrl]");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[_GetTokenUrl]");
        return token_url ;
    }
    public String _GetAppType(String in_App_Type) {
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[_GetAppType]");
        // The value goes to the WeChatCallbackPage handler.
        App_Type = in_App_Type;
        UnityPlayer.UnitySendMessage("WeChatSignInMGR", "WeChatCallbackPage", App_Type);
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::"+"App_Type:["+App_Type+"]"+"[_GetAppType]");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[_GetAppType]");
        return App_Type;
    }

    public String _GetAppErrCode(String in_Code) {
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[_GetAppErrCode]");
        // The error code is stored as a string and sent as received, with no check on its value.
        App_errCode = in_Code;
        UnityPlayer.UnitySendMessage("WeChatSignInMGR", "WeChatErrCode", App_errCode);
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::"+"App_errCode:["+App_errCode+"]"+"[_GetAppErrCode]");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[_GetAppErrCode]");
        return App_errCode;
    }

    public String _GetAppState(String in_state) {
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[_GetAppState]");
        App_state = in_state;
        UnityPlayer.UnitySendMessage("WeChatSignInMGR", "WeChatState", App_state);
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::"+"App_state:["+App_state+"]"+"[_GetAppState]");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[_GetAppState]");
        return App_state;
    }

    /**
     * _Init, IsWeChatInstalled and SdkLogin all report through this method, so Unity's
     * WeChatMessage handler sees each of those steps.
     */
    public String _GetAppMessage(String in_Message) {
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[_GetAppMessage]");
        App_Message = in_Message ;
        UnityPlayer.UnitySendMessage("WeChatSignInMGR", "WeChatMessage", App_Message);
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::"+"App_Message:["+App_Message+"]"+"[_GetAppMessage]");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[_GetAppMessage]");
        return App_Message;
    }

    public void _Init(String in_App_id) {
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[_Init]");
        App_id = in_App_id;
        // This depends on the constructor having created wxEntryActivity, so instance() must have
        // run before this call.
        wxEntryActivity._Init(App_id);

        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::"+" app_id:["+ in_App_id +"]"+"[_Init]");

        // This goes through the static instance rather than this one, but the effect is the same
        // because the method only touches static state.
        wxPlugIn._GetAppMessage("初始化微信");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[_Init]");
    }
    public boolean IsWeChatInstalled() {
        boolean installed ;
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[IsWeChatInstalled]");
        // The result comes from the entry object unchanged. The status message is sent afterwards
        // whatever the answer is.
        installed = wxEntryActivity.IsWeChatInstalled() ;

        wxPlugIn._GetAppMessage("判断是否安装了微信");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[IsWeChatInstalled]");
        return installed ;
    }
    public void SdkLogin(){
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行開始"+"]"+"[SdkLogin]");
        // The status message is sent after the entry object's SdkLogin returns, whatever its
        // outcome.
        wxEntryActivity.SdkLogin();

        wxPlugIn._GetAppMessage("微信授權畫面");
        Log.v(TAG,"pid:["+android.os.Process.myPid() +"]["+"WXPlugIn"+"]:::["+"執行完成"+"]"+"[SdkLogin]");
    }
    public void showmsg(){}

}
