package com.ralbera.imagetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @After
    public void stopPolling() {
        if (activity != null && activity.showThread != null) {
            activity.showThread.interrupt();
        }
    }

    /** Writes a noisy JPEG of the given size, as a camera would leave it. */
    private File picture(int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    private MainActivity open(File picture) {
        return start(new Intent().putExtra("LOADED", picture.getPath()));
    }

    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), shown,
                    activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    private int[] shownSize() {
        Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
        return new int[] {shown.getWidth(), shown.getHeight()};
    }

    private static int[] sizeOf(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return new int[] {bitmap.getWidth(), bitmap.getHeight()};
    }

    /** Opens the resize dialog, types the size and presses its button; returns the dialog. */
    private Dialog resize(String width, String height, int quality) {
        activity.scaleImageButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(quality);
        ((EditText) dialog.findViewById(R.id.editWidth)).setText(width);
        ((EditText) dialog.findViewById(R.id.editHeight)).setText(height);
        dialog.findViewById(R.id.makeImage).performClick();
        return dialog;
    }

    @Test
    public void startsWithPlaceholderLoadButtonAndAdAndAsksForStorage() {
        start(new Intent());
        assertEquals(R.drawable.ic_baseline_broken_image_24,
                shadowOf(activity.imageView.getDrawable()).getCreatedFromResId());
        assertShown(true, R.id.imageView, R.id.loadImageButton, R.id.adView);
        assertShown(false, R.id.scaleImageButton, R.id.newProjectButton, R.id.saveButton,
                R.id.reset, R.id.sizeTextView, R.id.resultLinearLayout);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
    }

    @Test
    public void opensThePictureGivenAtStart() throws Exception {
        open(picture(40, 30));
        assertArrayEquals(new int[] {40, 30}, shownSize());
        assertShown(false, R.id.loadImageButton);
        assertShown(true, R.id.scaleImageButton, R.id.newProjectButton);
        activity.scaleImageButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("40", ((EditText) dialog.findViewById(R.id.editWidth)).getText().toString());
        assertEquals("30", ((EditText) dialog.findViewById(R.id.editHeight)).getText().toString());
        assertEquals(100, ((SeekBar) dialog.findViewById(R.id.seekBar)).getProgress());
    }
}
