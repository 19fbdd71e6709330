/*
 * Opens the system camera in a short-lived activity and sends the captured picture to the Unity
 * object "SDBNative" as a Base64 PNG string. open starts this activity from the current Unity
 * activity. onCreate asks for a capture straight away. onActivityResult reports either the picture
 * or an error message, then finishes.
 */
package sdb.zlab.com.nativeactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

public class CameraActivity extends Activity {
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

    /**
     * The application context is used only to build the explicit intent; the launch itself goes
     * through the current Unity activity.
     */
    public static void open() {
        Context c = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(c, CameraActivity.class);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Only a fresh creation launches the camera, so a recreated activity keeps waiting for the
        // capture already running instead of opening a second one.
        if (savedState == null) {
            startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            try {
                if (resultCode == RESULT_OK) {
                    // With no output location given, the camera returns only a small bitmap under
                    // the "data" extra; null data or a missing extra throws here and is reported
                    // as a camera error.
                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value has no effect; NO_WRAP below keeps the
                    // Base64 text on a single line.
                    photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    UnityPlayer.UnitySendMessage("SDBNative", "OnAlbumSelected", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
                } else if (resultCode == RESULT_CANCELED) {
                    UnityPlayer.UnitySendMessage("SDBNative", "OnError", "Camera closed");
                } else {
                    UnityPlayer.UnitySendMessage("SDBNative", "OnError", " Image capture failed.");
                }
            } catch (Exception e) {
                UnityPlayer.UnitySendMessage("SDBNative", "OnError", " Camera error.");
            } finally {
                // Runs after every branch, including the catch, so the activity is finished
                // whichever message was sent.
                finish();
            }
        } else {
            UnityPlayer.UnitySendMessage("SDBNative", "OnError", "Camera closed");
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
