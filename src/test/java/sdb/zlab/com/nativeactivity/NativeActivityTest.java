/*
 * Drives the native side of the game under Robolectric and reads what reaches the game from the
 * Unity log: network broadcasts, key presses, the Wi-Fi picker, and the camera and gallery
 * activities. For camera and gallery, the static open() asks the game's activity to start a helper
 * activity, and started() launches that helper from the recorded intent. answer() then plays the
 * system app by feeding back a result, after which the helper must finish. MediaProvider stands in
 * the media provider's place under the "media" authority, so the gallery's content Uri query lands
 * in the test.
 */
package sdb.zlab.com.nativeactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
    private ActivityController<CustomMainActivity> controller;
    private CustomMainActivity main;

    @Before
    public void launchGame() {
        // The controller is kept so that a test can pause the activity later.
        controller = Robolectric.buildActivity(CustomMainActivity.class).setup();
        main = controller.get();
    }

    private static List<String> messages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Starts the activity that open() asked the game's activity for, as Android would. */
    private <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails the test when open() started some other activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Plays the app that the activity asked for a result with the given action. */
    private static void answer(Activity activity, String action, int resultCode, Intent data) {
        // This pops the helper's request; its action shows which system app the helper asked for.
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        // receiveResult hands the result to the helper's onActivityResult with the request code
        // the helper used for that intent.
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        assertTrue(activity.isFinishing());
    }

    private String networkStateAfterBroadcast() {
        int before = messages().size();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is queued on the main looper; idling it delivers the broadcast before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> after = messages();
        // null means nothing new reached the game; otherwise the newest message is the reported
        // state.
        return after.size() == before ? null : after.get(after.size() - 1);
    }

    @Test
    public void networkStateIsReportedWhileTheGameIsInFront() {
        ShadowConnectivityManager network = shadowOf(main.getSystemService(ConnectivityManager.class));
        // Robolectric starts with a connected active network, so the first report is Online.
        assertEquals("SDBNative.onNetworkChangedDebug Online", networkStateAfterBroadcast());

        // No active network and Wi-Fi still connecting gives Searching; removing the Wi-Fi info as
        // well gives Offline.
        network.setActiveNetworkInfo(null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals("SDBNative.onNetworkChangedDebug Searching", networkStateAfterBroadcast());

        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals("SDBNative.onNetworkChangedDebug Offline", networkStateAfterBroadcast());

        // Once the activity is paused, a broadcast adds no message at all.
        controller.pause();
        assertEquals(null, networkStateAfterBroadcast());
    }

    @Test
    public void keysGoToTheKeyboardControllerAndTheDebugLog() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // KEYCODE_BACK is 4; the keyboard controller gets the key code before the debug log does.
        assertEquals(List.of("S1KeyboardController.OnKey 4", "SDBNative.onKeyDownDebug 4"), messages());
    }

    @Test
    public void wifiSettingsOpenTheNetworkPicker() {
        CustomMainActivity.OpenWifiSettings();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void cameraSendsThePhotoAsPngOrItsError() {
        // A 3 by 2 all-red bitmap. PNG is lossless, so the size and the pixel at (1, 1) survive
        // the trip through Base64.
        Bitmap photo = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        CameraActivity.open();
        answer(started(CameraActivity.class), MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        String sent = messages().get(0);
        assertTrue(sent.startsWith("SDBNative.OnAlbumSelected "));
        byte[] png = Base64.decode(sent.substring("SDBNative.OnAlbumSelected ".length()), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        assertEquals(Color.RED, decoded.getPixel(1, 1));

        CameraActivity.open();
        // A cancel gives "Camera closed". An OK result without a "data" extra gives " Camera
        // error." with its leading space, hence the two spaces after OnError.
        answer(started(CameraActivity.class), MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null);
        CameraActivity.open();
        answer(started(CameraActivity.class), MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("SDBNative.OnError Camera closed", "SDBNative.OnError  Camera error."), messages().subList(1, 3));
    }

    /** Plays the system's media provider: each image's DATA is the path that the test sets. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that the test can set it and the provider instance Robolectric creates can
         * read it; null gives an empty cursor.
         */
        static String data;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection and ignores the Uri and selection, so every
            // image Uri answers with the same single value in the asked-for column.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (data != null) {
                cursor.addRow(new Object[]{data});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void pick(int resultCode, Uri picked) {
        GalleryActivity.open();
        // The result data carries the picked Uri as given; a null Uri leaves getData() null.
        answer(started(GalleryActivity.class), Intent.ACTION_PICK, resultCode, new Intent().setData(picked));
    }

    @Test
    public void galleryPickSendsTheFileBytes() throws Exception {
        File image = File.createTempFile("picked", ".png");
        // Any bytes would do; the check is that they arrive unchanged, encoded as Base64 with
        // NO_WRAP so no line break enters the message.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        Files.write(image.toPath(), bytes);
        // "media" is MediaStore's authority, so EXTERNAL_CONTENT_URI with an id appended is
        // answered by MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaProvider.data = image.getPath();

        pick(Activity.RESULT_OK, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
        assertEquals("SDBNative.OnAlbumSelected " + Base64.encodeToString(bytes, Base64.NO_WRAP), messages().get(0));
    }

    @Test
    public void galleryRejectsACancelOrAnUnknownImage() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaProvider.data = null;
        // A cancel, and an OK pick whose provider has no row, both reach the game as the same
        // AlbumClosed error.
        pick(Activity.RESULT_CANCELED, null);
        pick(Activity.RESULT_OK, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8"));
        assertEquals(List.of("SDBNative.OnError AlbumClosed", "SDBNative.OnError AlbumClosed"), messages());
    }

    @Test
    public void galleryReportsAPickedFileThatIsGone() throws Exception {
        File gone = File.createTempFile("gone", ".png");
        gone.delete();
        // MagicFileChooser accepts a file Uri by its path alone, so the deleted file gets past the
        // pick, and the error the game receives starts with its path.
        pick(Activity.RESULT_OK, Uri.fromFile(gone));
        String sent = messages().get(0);
        assertTrue(sent, sent.startsWith("SDBNative.OnError " + gone.getPath()));
    }
}
