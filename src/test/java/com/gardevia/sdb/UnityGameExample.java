/*
 * Runs the whole app under Robolectric as a printed walk-through. play finds the launcher activity
 * that the manifest declares, builds it through setup, then makes the plug-in's sign-in calls and
 * the three native opener calls. After each call, report prints what the game and the system
 * received. shown counts the Unity log lines already printed, so each report prints only the lines
 * added since the last one.
 */
package com.gardevia.sdb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import sdb.zlab.com.nativeactivity.CameraActivity;
import sdb.zlab.com.nativeactivity.CustomMainActivity;
import sdb.zlab.com.nativeactivity.GalleryActivity;

/**
 * The start: launches the app as Android does, then makes the calls that the game's scripts make
 * and prints what the game receives and which activities are started.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    private int shown;

    @Test
    public void play() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.gardevia.sdb");
        // getLaunchIntentForPackage gives null when the package declares no launcher, and the test
        // then stops here with a NullPointerException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("launched " + launcher.getName());

        WXPlugIn weChat = WXPlugIn.instance();
        weChat._Init("wx5f2c8e61a0b3d947");
        System.out.println("IsWeChatInstalled() = " + weChat.IsWeChatInstalled());
        weChat.SdkLogin();
        report(game);
        CameraActivity.open();
        report(game);
        GalleryActivity.open();
        report(game);
        CustomMainActivity.OpenWifiSettings();
        report(game);
    }

    private void report(Activity game) {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        for (; shown < sent.size(); shown++) {
            System.out.println("game received: " + sent.get(shown).msg);
        }
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue
        // and the next report lists only new starts.
        for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + started);
        }
    }
}
