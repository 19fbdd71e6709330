/*
 * Turns the result of an image pick into a one-element file array. onActivityResult checks the
 * request code, result code and Uri, then takes a file Uri's path directly or asks the content
 * resolver for a content Uri's DATA column, and stores the file that getChosenFiles returns.
 * getChosenFiles gives null before the first success, and a later failed call leaves the earlier
 * file in place.
 */
package sdb.zlab.com.nativeactivity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Judges the gallery's answer to GalleryActivity's pick (request code 9973) and turns the picked
 * Uri into the file it stands for.
 */
public class MagicFileChooser {
    static final int PICK_IMAGE_REQUEST_CODE = 9973;

    private final Activity activity;
    private File[] chosenFiles;

    public MagicFileChooser(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when the result is a picked Uri for this chooser's request and it names a file.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return false;
        }
        Uri uri = data.getData();
        String path = null;
        // Any other scheme leaves path null, so the result is rejected below.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The media provider keeps the file's path in the DATA column.
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // A provider that returns no row, or a null DATA value, also ends in false
                    // below.
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (path == null) {
            return false;
        }
        // The file is not checked to exist, so a picked Uri for a deleted file still returns true.
        chosenFiles = new File[]{new File(path)};
        return true;
    }

    public File[] getChosenFiles() {
        return chosenFiles;
    }
}
