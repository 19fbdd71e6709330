/*
 * Lets the user pick an image from the device gallery and sends the file's raw bytes to the Unity
 * object "SDBNative" as a Base64 string. open launches this activity from the current Unity
 * activity, and onCreate starts the system picker. onActivityResult asks _Chooser whether the
 * result is a usable pick, then takes its first chosen file and reads it whole. It reports either
 * the data or an error before finishing.
 */
package sdb.zlab.com.nativeactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GalleryActivity extends Activity {
    MagicFileChooser _Chooser = new MagicFileChooser(this);

    public static void open() {
        Context c = UnityPlayer.currentActivity.getApplicationContext();

        Intent intent = new Intent(c, GalleryActivity.class);

        intent.putExtra("name", android.R.attr.name);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is judged by _Chooser, not by matching this request code here. A recreated
        // activity waits for the pick already asked for.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), MagicFileChooser.PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (_Chooser.onActivityResult(requestCode, resultCode, data)) {
            File[] selectedFiles = _Chooser.getChosenFiles();
            try {
                File picFile = selectedFiles[0];
                // The buffer is sized to the file length in bytes, so the image is sent as stored
                // rather than recompressed to PNG as the camera path does.
                byte[] buffer = new byte[(int) picFile.length()];
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(picFile));
                try {
                    is.read(buffer, 0, buffer.length);
                } finally {
                    // The stream is closed even if the read throws, and the error then reaches the
                    // catch blocks below.
                    is.close();
                }
                UnityPlayer.UnitySendMessage("SDBNative", "OnAlbumSelected", Base64.encodeToString(buffer, Base64.NO_WRAP));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Both failure kinds pass the exception message on as the error text.
                UnityPlayer.UnitySendMessage("SDBNative", "OnError", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                UnityPlayer.UnitySendMessage("SDBNative", "OnError", e.getMessage());
            } finally{
                finish();
            }
        } else {
            // Any result that _Chooser does not accept is reported to Unity as the album being
            // closed.
            UnityPlayer.UnitySendMessage("SDBNative", "OnError", "AlbumClosed");
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
